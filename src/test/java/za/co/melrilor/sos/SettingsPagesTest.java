/*
 * Checks the screens that show server-hosted HTML in a WebView, using the stub server over HTTPS.
 * The covered pages are: SettingsActivity's history, about and support pages; the terms link on
 * the sign-in screen; and WebviewActivity for a provider's page whose camera link uploads a
 * picture. The shadow WebView only records the URLs it is given, so the tests read the last loaded
 * URL and fetch it themselves. They then call the WebViewClient and the JavaScript bridge
 * directly. The camera tests first arrange permissions, a camera app and a Pictures folder, then
 * look for the upload at the server. The last test changes the default HTTPS socket factory and
 * the SDK level, and restores both in finally.
 */
package za.co.melrilor.sos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import server.StubServer;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.activities.WebviewActivity;
import za.co.melrilor.sos.activities.settings.SettingsActivity;
import za.co.melrilor.sos.activities.signin.EnterMobileActivity;
import za.co.melrilor.sos.models.Globals;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tubes.ConnectionDetector;

/** The server's web pages (history, about, support, terms), a provider's page, and TLS on old phones. */
public class SettingsPagesTest extends AppTestBase {

    /**
     * The request JSON is left raw in the query, as the app loads it; fetch encodes it before
     * requesting. The coordinates come back in the page text.
     */
    private static final String PROVIDER_PAGE = StubServer.BASE + "api/webview/provider/202?request={\"latitude\":\"-26.2041\",\"longitude\":\"28.0473\"}";
    /**
     * Custom-scheme link carried by the provider page; the app uses its name query, wound, as the
     * base name of the uploaded picture.
     */
    private static final String CAMERA_LINK = "mysoscamera://localhost:48443/api/uploads?name=wound";

    private void signIn() {
        StubServer.User u = server.addUser("+27821234567");
        // Same sign-in as the profile tests, done per test here because not every test needs a
        // user.
        Globals.getInstance().setUserId(app, u.id);
        Globals.getInstance().setAccessToken(app, u.accessToken);
        Globals.getInstance().setMobileNumber(app, u.mobileNumber);
    }

    private SettingsActivity settings(String option) {
        // The option extra is the server path of the page. The tests expect it loaded under api/
        // with a request={ JSON query.
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("option", option);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private WebviewActivity providerPage() {
        // Extras as a provider list would send them; the title extra becomes the header text.
        Intent intent = new Intent(app, WebviewActivity.class).putExtra("type", "sos service provider webview")
                .putExtra("webview_url", PROVIDER_PAGE).putExtra("webview_title", "First aid guide");
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
    }

    private static String heading(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_header_text)).getText().toString();
    }

    /** Fetches a page as the WebView would, its link's raw JSON percent-encoded. */
    private static String fetch(String url) throws Exception {
        URL raw = new URL(url);
        // The multi-argument URI constructor quotes characters that are illegal in a query, such
        // as the JSON's braces and quotes, so the request line is valid when the URL is opened.
        URI encoded = new URI(raw.getProtocol(), raw.getAuthority(), raw.getPath(), raw.getQuery(), null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(encoded.toASCIIString()).openConnection();
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Calls a bridge method as the page's script would: the WebView exposes only @JavascriptInterface methods. */
    private static Object callFromPage(Object bridge, String name, Object... args) throws Exception {
        // Matches by name and argument count only, so among same-count overloads the first that
        // getMethods returns is used.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // A match without the annotation fails the test, because a page script could not
                // call it.
                assertTrue(name + " is hidden from the page", method.isAnnotationPresent(JavascriptInterface.class));
                return method.invoke(bridge, args);
            }
        }
        throw new AssertionError("the bridge has no " + name);
    }

    /** The phone's side of a photo: camera and storage allowed, a camera app, the Pictures folder. */
    private void cameraReady() {
        // Both camera and storage read are granted; the test without these grants shows the camera
        // choice refused.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an activity answering ACTION_IMAGE_CAPTURE in the default category, so
        // resolving the capture intent finds a handler.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On a phone the public folders lie in the external storage, as the FileProvider's paths expect.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Creates the Pictures folder so the test can later write the camera's file into it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    @Test
    public void historyAboutSupportAndTermsShowServersPages() throws Exception {
        signIn();
        // Each row holds the settings option, the expected header text and a fragment the returned
        // page body must contain.
        String[][] pages = {
                {"webview/emergency_history", "History", "<h1>Emergency history</h1><p>You have not raised any emergencies.</p>"},
                {"webview/about_this_app", "About mySOS", "<h1>About this app</h1><p>Version 1.0 on ANDROID.</p>"},
                {"webview/support", "Support", "<h1>Support</h1><p>Write to us"}};
        for (String[] page : pages) {
            SettingsActivity screen = settings(page[0]);
            String url = shadowOf((WebView) screen.findViewById(R.id.wv_webview)).getLastLoadedUrl();
            // Only the part up to request={ is checked; the JSON after it is left to the server.
            assertTrue(url, url.startsWith(StubServer.BASE + "api/" + page[0] + "?request={"));
            assertEquals(page[1], heading(screen));
            assertTrue(page[0], fetch(url).contains(page[2]));
        }

        // After signing out, the terms page is reached from the sign-in screen, which opens it
        // with an ACTION_VIEW intent rather than an in-app WebView.
        Globals.signOut(app);
        EnterMobileActivity signIn = Robolectric.buildActivity(EnterMobileActivity.class).setup().get();
        signIn.findViewById(R.id.tv_terms).performClick();
        Intent tab = shadowOf(signIn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.getDataString().startsWith(StubServer.BASE + "api/webview/terms_and_conditions?request={"));
        assertTrue(fetch(tab.getDataString()).contains("<h1>Terms and conditions</h1>"));
    }

    @Test
    public void pageScriptUsesBridgeAndDismissesWithOk() throws Exception {
        SettingsActivity screen = settings("webview/support");
        // Android is the name under which the page script reaches the bridge.
        Object bridge = shadowOf((WebView) screen.findViewById(R.id.wv_webview)).getJavascriptInterface("Android");
        assertNotNull(bridge);
        callFromPage(bridge, "setBlob", "step", "2");
        assertEquals("2", callFromPage(bridge, "getBlob", "step"));
        // An unknown key reads back as an empty string, not null.
        assertEquals("", callFromPage(bridge, "getBlob", "missing"));
        callFromPage(bridge, "showToast", "hello");
        // dismiss with 1 finishes the screen with RESULT_OK.
        callFromPage(bridge, "dismiss", 1);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void pageLinksAndLoadErrors() throws Exception {
        // A provider's "report" opens support with the provider's id.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)
                .putExtra("option", "webview/support").putExtra("service_provider_id", "501")).setup().get();
        WebView web = screen.findViewById(R.id.wv_webview);
        // The support page names provider 501's hospital, which shows the service_provider_id
        // extra reached the server in the request.
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("<p>About: Parktown General Hospital</p>"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true means the app handled the link itself: a custom-scheme link goes to the
        // system as ACTION_VIEW with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, "mysos://launch?type=deeplink&screen=terms"));
        Intent outside = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("mysos://launch?type=deeplink&screen=terms"), outside.getData());
        // Server links are also intercepted here, but are loaded back into the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, StubServer.BASE + "api/webview/about_this_app"));
        assertEquals(StubServer.BASE + "api/webview/about_this_app", shadowOf(web).getLastLoadedUrl());

        // A connection error hides the WebView and shows an error dialog tagged WEBVIEW ERROR with
        // a fixed message.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", StubServer.BASE);
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals("Could not reach the mySOS server. Check your internet connection and try again.", dialogMessage(screen, "WEBVIEW ERROR"));

        // Without extras there is no page to show.
        assertTrue(Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get().isFinishing());
    }

    @Test
    public void providerPageCameraLinkSendsAPictureFromTheCameraAndTheGallery() throws Exception {
        WebviewActivity page = providerPage();
        WebView web = page.findViewById(R.id.wv_webview);
        // The URL is loaded exactly as passed, unencoded; only fetch encodes it.
        assertEquals(PROVIDER_PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals("First aid guide", heading(page));
        String html = fetch(PROVIDER_PAGE);
        // The server echoes the latitude and longitude from the request JSON, so the query reached
        // it intact after encoding.
        assertTrue(html.contains("<h1>First aid guide</h1><p>You are at -26.2041, 28.0473.</p>"));
        assertTrue(html.contains("href=\"" + CAMERA_LINK + "\""));

        cameraReady();
        // Intercepting the camera link opens a chooser dialog with Camera and Photo Gallery
        // instead of loading anything.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CAMERA_LINK));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = chooser.getListView();
        assertEquals("Camera", choices.getAdapter().getItem(0).toString());
        assertEquals("Photo Gallery", choices.getAdapter().getItem(1).toString());
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(3, camera.requestCode);
        // EXTRA_OUTPUT is where the camera app writes: a content URI from the app's FileProvider,
        // whose file name starts with the link's name query.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull("no FileProvider uri for the photo", photo);
        assertEquals("content", photo.getScheme());
        assertEquals("za.co.melrilor.sos.fileprovider", photo.getAuthority());
        assertTrue(photo.getLastPathSegment(), photo.getLastPathSegment().startsWith("wound"));

        // The camera saves its picture there; the app posts it to the link's host and port.
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, '\r', '\n', 4, (byte) 0xFF, (byte) 0xD9};
        // Writes the picture to the Pictures folder under the URI's last segment, the place the
        // FileProvider path is expected to map to after cameraReady.
        Files.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment()).toPath(), picture);
        // The data is null because a capture to EXTRA_OUTPUT leaves the picture in the file rather
        // than the result intent.
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The upload is awaited by polling the server's record of uploads.
        waitFor("the camera's picture at the server", () -> server.uploads().size() == 1);
        // The link's name wound plus the .jpg extension of the camera's file gives wound.jpg.
        assertEquals("wound.jpg", server.uploads().get(0).name);
        // The bytes are compared exactly, so the upload must carry the file unchanged, including
        // its carriage return and line feed.
        assertArrayEquals(picture, server.uploads().get(0).bytes);

        // A picture from the gallery, whose answer names no type: the app sends it as "wound.".
        File picked = new File(app.getCacheDir(), "IMG_0001");
        Files.write(picked.toPath(), new byte[]{7, 8, 9});
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CAMERA_LINK));
        ListView again = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The second item, Photo Gallery, starts an ACTION_CHOOSER for result instead of the
        // camera.
        again.performItemClick(again.getAdapter().getView(1, null, again), 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // The answer is a file URI whose name IMG_0001 has no extension, which leaves nothing
        // after the dot in wound.
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor("the gallery's picture at the server", () -> server.uploads().size() == 2);
        assertEquals("wound.", server.uploads().get(1).name);
        assertArrayEquals(new byte[]{7, 8, 9}, server.uploads().get(1).bytes);
    }

    @Test
    public void providerPageLinksWithoutCameraPermission() {
        WebviewActivity page = providerPage();
        WebView web = page.findViewById(R.id.wv_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, CAMERA_LINK));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = chooser.getListView();
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        // Without the camera permission, choosing Camera shows an error dialog tagged
        // WEBVIEW_INTENT instead of starting the capture.
        assertEquals("Insufficient permissions to use camera.", dialogMessage(page, "WEBVIEW_INTENT"));
        // Code 7 is the permission request code seen in the rationale test below. Nothing was
        // started after it, so no capture intent went out.
        assertEquals(7, shadowOf(page).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(page).getNextStartedActivityForResult());

        // Returning false lets the WebView load server pages itself, unlike SettingsActivity's
        // client, which intercepts them.
        assertFalse(client.shouldOverrideUrlLoading(web, StubServer.BASE + "api/webview/support"));
        assertTrue(client.shouldOverrideUrlLoading(web, "mysosnav://home"));
        Intent home = shadowOf(page).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), home.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void providerPageCameraLinkAsksForTheCameraAfterItsReason() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the rationale flag set, the reason dialog must come first and the permission is
        // requested only after the user confirms.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        WebviewActivity page = providerPage();
        WebView web = page.findViewById(R.id.wv_webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CAMERA_LINK));
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // No request has been made yet while the rationale dialog is showing.
        assertNull(shadowOf(page).getLastRequestedPermission());

        ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("PERMISSION_RATIONALE_CAMERA"))
                .getView().findViewById(R.id.iv_alert_positive_button).performClick();
        // Confirming the rationale requests the camera permission under code 7.
        assertEquals(7, shadowOf(page).getLastRequestedPermission().requestCode);
    }

    @Test
    public void onKitKatConnectionProbeReachesServerThroughTlsSocketFactory() throws Exception {
        // The platform's default factory here trusts no one, so only TLSSocketFactory can reach the server.
        KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
        empty.load(null, null);
        TrustManagerFactory trustNoOne = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustNoOne.init(empty);
        SSLContext refusing = SSLContext.getInstance("TLS");
        refusing.init(null, trustNoOne.getTrustManagers(), null);
        // The factory and SDK level are static, so both are saved here and restored in finally to
        // keep them from leaking into later tests.
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        int sdk = Build.VERSION.SDK_INT;
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(refusing.getSocketFactory());
            // At the real SDK level the probe goes through the refusing default factory and fails.
            assertFalse(ConnectionDetector.hasActiveInternetConnection(app));
            // At SDK 19 the probe is expected to switch to TLSSocketFactory, which can still reach
            // the server.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
            assertTrue(ConnectionDetector.hasActiveInternetConnection(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
        }
    }
}
