/*
 * Decides whether the device can reach the app's server in two stages. The first is a cheap local
 * check that some network reports CONNECTED. The second, run only if the first passes, is an HTTPS
 * request to the base URL that counts only a 200 response as success. That second stage does
 * blocking network I/O on the caller's thread. checkInternetConnection therefore runs it on a new
 * thread and posts the result back to the main looper for the listener.
 */
package za.co.melrilor.sos.tubes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.tools.Logger;

/**
 * An Internet detector class.
 */
public class ConnectionDetector {

    private static final String TAG = "ConnectionDetector";

    /**
     * Implemented by callers of checkInternetConnection; the result is always delivered on the
     * main thread.
     */
    public interface ConnectionActiveListener {
        void onInternetConnectionActiveResult (boolean isConnectionActive);
    }

    /**
     * Returns true at the first network in CONNECTED state. A null service, a null array or any
     * exception all give false.
     */
    public static boolean isConnectedToInternet(Context context) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null)
                    for (NetworkInfo anInfo : info)
                        if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }

            }
        } catch(Exception e) {
            Logger.e(TAG, "isConnectedToInternet", e);
        }
        return false;
    }

    public static boolean hasActiveInternetConnection(Context context) {

        // The local check runs first, so no request is made when no network is up.
        boolean isConnectedToInternet = isConnectedToInternet(context);
        if (isConnectedToInternet) {
            Logger.d(TAG, "isConnectedToInternet = YES; checking hasActiveInternetConnection...");
            try {
                URL url = new URL(context.getResources().
                        getString(R.string.URL_BASE));
                HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setRequestProperty("User-Agent", "Test");
                urlConnection.setRequestProperty("Connection", "close");
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                // On API 19 and lower a TLSSocketFactory is installed. If it cannot be built, the
                // error is logged and the connection goes ahead with the default factory.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    try {
                        urlConnection.setSSLSocketFactory(new TLSSocketFactory());
                    } catch (KeyManagementException e) {
                        Logger.e(TAG, "hasActiveInternetConnection TLS unsupported on API "
                                + Build.VERSION.SDK_INT, e, true);
                    } catch (NoSuchAlgorithmException e) {
                        Logger.e(TAG, "hasActiveInternetConnection TLS unsupported on API "
                                + Build.VERSION.SDK_INT, e, true);
                    }
                }
                urlConnection.connect();
                // Only exactly 200 counts as active, so a 204 or a redirect code gives false.
                boolean result = (urlConnection.getResponseCode() == 200);
                return result;
            } catch (SocketTimeoutException e) {
                Logger.e(TAG, "hasActiveInternetConnection Socket Timeout Exception", e);
                return false;
            } catch (IOException e) {
                Logger.e(TAG, "hasActiveInternetConnection IOException", e);
                return false;
            }
        } else {
            Logger.d(TAG, "No network available!");
            return false;
        }
    }

    public static void checkInternetConnection(final Context context,
                                               final ConnectionActiveListener listener) {
        // Each call starts its own thread, and nothing limits concurrent checks.
        new Thread(() -> {
            try {

                final boolean isConnectionActive = ConnectionDetector.hasActiveInternetConnection(context);

                // If the check throws, the listener is never called and the error is only logged.
                if (listener != null)
                    new Handler(Looper.getMainLooper()).post(() -> listener.onInternetConnectionActiveResult(isConnectionActive));

            } catch (Exception e) {
                Logger.e(TAG, "checkInternetConnection", e);
            }
        }).start();
    }
}
