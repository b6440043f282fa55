// Stand-in for Android's HttpURLConnection under the Facebook SDK's Graph requests: a Robolectric
// shadow of com.facebook.GraphRequest's connection (robolectric.properties names it). The SDK puts
// every connection in chunked streaming mode, which Android's ignores for a GET, while the JDK's
// then fails the GET ("cannot write to a URLConnection if doOutput=false"). Here the connection is
// opened as the SDK opens it, less that mode.
package phone;

import com.facebook.GraphRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

@Implements(GraphRequest.class)
public class PlatformGraphConnection {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", ReflectionHelpers.callStaticMethod(GraphRequest.class, "getUserAgent"));
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
