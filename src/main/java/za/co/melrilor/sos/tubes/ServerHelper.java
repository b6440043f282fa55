package za.co.melrilor.sos.tubes;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.tools.DebugHelper;
import za.co.melrilor.sos.tools.GooglePlayServicesHelper;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.ProgressDialogFragment;
import za.co.melrilor.sos.tools.SharedPrefsManager;

public class ServerHelper {

    private static final String TAG = ServerHelper.class.getName();

    /**
     * 30 second timeout with no retries; the backoff multiplier is a float in case a less aggressive progression is wanted
     */
    private static RetryPolicy getDefaultRetryPolicy() {
        return new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        );
    }

    /**
     * Built lazily on first use and kept for the whole process; it is not synchronised, so it
     * relies on being first used from one thread.
     */
    private static RequestQueue requestQueue;


    ////////////////////////////////////////////////////////////////
    /// CALLBACK INTERFACES ////////////////////////////////////////
    ////////////////////////////////////////////////////////////////

    public interface ServerCallbacks {

        /**
         * A callback interface implemented by the calling class to handle a successful send->response
         */
        interface SuccessListener {
            void onSuccess();
        }

        /**
         * A callback interface implemented by the calling class to handle a successful send->response
         * with string response.
         */
        interface StringSuccessListener {
            void onSuccess(String response);
        }

        /**
         * A callback interface implemented by the calling class to handle a successful send->response
         * with JSON-parsed map response.
         */
        interface MapSuccessListener {
            void onSuccess(Map<String, Object> map);
        }

        /**
         * A callback interface implemented by the calling class to handle an unsuccessful send->response
         */
        interface RequestFailedListener {
            void onFailure(Throwable th);
        }
    }

    ////////////////////////////////////////////////////////////////
    /// SERVER API CALLERS /////////////////////////////////////////
    ////////////////////////////////////////////////////////////////

    public static void updateJourneyLocation(Context context,
                                             int journeyId,
                                             ArrayList<HashMap<String, Object>> breadcrumbs,
                                             final ServerCallbacks.StringSuccessListener successListener,
                                             final ServerCallbacks.RequestFailedListener failedListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("journey_id", journeyId);
        params.put("breadcrumbs", breadcrumbs);
        defaultPost(context, "update_journey_location", params, successListener, failedListener);
    }

    public static void updateEmergencyLocation(Context context,
                                               int emergencyId,
                                               ArrayList<HashMap<String, Object>> breadcrumbs,
                                               final ServerCallbacks.StringSuccessListener successListener,
                                               final ServerCallbacks.RequestFailedListener failedListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("emergency_id", emergencyId);
        params.put("breadcrumbs", breadcrumbs);
        defaultPost(context, "update_emergency_location", params, successListener, failedListener);
    }

    /**
     * Call the server to sign in with phone number
     *
     * @param context valid context of caller
     * @param intlMobileNumber mobile number starting with country code
     * @param successListener callback for successfully received data
     * @param failedListener callback for unsuccessfully received data
     */
    public static void signInWithMobile(Context context,
                                        String intlMobileNumber,
                                        final ServerCallbacks.MapSuccessListener successListener,
                                        final ServerCallbacks.RequestFailedListener failedListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile_number", intlMobileNumber);
        params.put("device_model", DebugHelper.getDeviceName());
        post(context, "sign_in", params, successListener, failedListener);
    }

    /**
     * Call the server to sign in with Facebook
     *
     * @param context valid context of caller
     * @param facebookId Facebook user ID of user attempting to log in
     * @param facebookToken Facebook token supplied as verification
     * @param successListener callback for successfully received data
     * @param failedListener callback for unsuccessfully received data
     */
    public static void signInWithFacebook(Context context,
                                          String facebookId,
                                          String facebookToken,
                                          final ServerCallbacks.MapSuccessListener successListener,
                                          final ServerCallbacks.RequestFailedListener failedListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("facebook_id", facebookId);
        params.put("facebook_token", facebookToken);
        post(context, "facebook_sign_in", params, successListener, failedListener);
    }

    /**
     * Call the server to verify mobile number with Facebook
     *
     * @param context valid context of caller
     * @param facebookId Facebook user ID of user attempting to log in
     * @param facebookToken Facebook token supplied as verification
     * @param intlMobileNumber mobile number to be verified
     * @param successListener callback for successfully received data
     * @param failedListener callback for unsuccessfully received data
     */
    public static void verifyWithFacebook(Context context,
                                          String facebookId,
                                          String facebookToken,
                                          String intlMobileNumber,
                                          final ServerCallbacks.MapSuccessListener successListener,
                                          final ServerCallbacks.RequestFailedListener failedListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("facebook_id", facebookId);
        params.put("facebook_token", facebookToken);
        params.put("mobile_number", intlMobileNumber);
        post(context, "facebook_verify_mobile", params, successListener, failedListener);
    }

    /**
     * Call the server to verify the mobile number, with a mobile number
     *
     * @param context valid context of caller
     * @param intlMobileNumber mobile number to be verified
     * @param pin four digit verification code
     * @param successListener callback for successfully received data
     * @param failedListener callback for unsuccessfully received data
     */
    public static void verifyMobile(Context context,
                                    long userId,
                                    String intlMobileNumber,
                                    String pin,
                                    final ServerCallbacks.MapSuccessListener successListener,
                                    final ServerCallbacks.RequestFailedListener failedListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("mobile_number", intlMobileNumber);
        params.put("verification_code", pin);
        params.put("device_model", DebugHelper.getDeviceName());
        post(context, "verify_mobile", params, successListener, failedListener);
    }

    /**
     * Call the server to trigger the resending of a mobile verification PIN SMS
     *
     * @param context valid context of caller
     * @param userId id of user to be re-verified
     * @param intlMobileNumber mobile number to be verified
     * @param successListener callback for successfully received data
     * @param failedListener callback for unsuccessfully received data
     */
    public static void resendPin(Context context,
                                 long userId,
                                 String intlMobileNumber,
                                 final ServerCallbacks.MapSuccessListener successListener,
                                 final ServerCallbacks.RequestFailedListener failedListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("mobile_number", intlMobileNumber);
        post(context, "resend_mobile_verification", params, successListener, failedListener);
    }

    public static void acceptTerms(Context context,
                                   final ServerCallbacks.MapSuccessListener successListener,
                                   final ServerCallbacks.RequestFailedListener failedListener) {
        // Empty params still carry the default params from SharedPrefsManager added in
        // defaultPost.
        HashMap<String, Object> params = new HashMap<>();
        post(context, "accept_terms", params, successListener, failedListener);
    }

    public static void getUserDetails(Context context,
                                      final ServerCallbacks.MapSuccessListener successListener,
                                      final ServerCallbacks.RequestFailedListener failedListener) {
        HashMap<String, Object> params = new HashMap<>();
        post(context, "get_user_details", params, successListener, failedListener);
    }

    public static void updateDetails(Context context,
                                     String email,
                                     String firstName,
                                     String lastName,
                                     final ServerCallbacks.MapSuccessListener successListener,
                                     final ServerCallbacks.RequestFailedListener failedListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        post(context, "update_details", params, successListener, failedListener);
    }

    public static void getEmergencyContacts(Context context,
                                            final ServerCallbacks.MapSuccessListener successListener,
                                            final ServerCallbacks.RequestFailedListener failedListener) {
        HashMap<String, Object> params = new HashMap<>();
        post(context, "get_emergency_contacts", params, successListener, failedListener);
    }

    public static void deleteEmergencyContact(Context context,
                                              long contactId,
                                              final ServerCallbacks.MapSuccessListener successListener,
                                              final ServerCallbacks.RequestFailedListener failedListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("contact_id", contactId);
        post(context, "delete_emergency_contact", params, successListener, failedListener);
    }

    ////////////////////////////////////////////////////////////////

    public static void postCompatWithProgress(final Context context,
                                              final FragmentManager fragmentManager,
                                              final String serviceURL,
                                              final HashMap<String, Object> params,
                                              final ServerCaller.ServerResponseCallback callback) {

        ProgressDialogFragment progressFragment = null;
        try {
            progressFragment = ProgressDialogFragment.newInstance();
            progressFragment.setDialogType("LOADING");
            // Not cancellable, so the user waits until the callback fires, at most about 30 s
            // under the retry policy.
            progressFragment.setCancellable(false);
            progressFragment.show(fragmentManager, "LOADING");
        } catch (Exception e) {
            Logger.e(serviceURL, "postCompatWithProgress show progress: " + e.getMessage());
        }

        try {
            final ProgressDialogFragment finalProgressFragment = progressFragment;
            ServerHelper.postCompat(context, serviceURL, params, (context1, serviceURL1, data) -> {
                if (finalProgressFragment != null) {
                    try {
                        finalProgressFragment.dismissAllowingStateLoss();
                    } catch (Exception e) {
                        Logger.e(serviceURL, "postCompatWithProgress dismiss progress: " + e.getMessage());
                    }
                }
                if (callback != null) {
                    try {
                        callback.parse(context1, serviceURL1, data);
                    } catch (Exception e) {
                        Logger.e(serviceURL, "Callback error: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Logger.e(serviceURL, "postCompatWithProgress postCompat: " + e.getMessage());
        }
    }

    public static void postCompat(final Context context,
                                  final String serviceURL,
                                  final HashMap<String, Object> params,
                                  final ServerCaller.ServerResponseCallback callback) {
        // Unlike post, a parse failure does not count as a failure: the callback gets a null map
        // in both the parse-error and the request-error case.
        defaultPost(context, serviceURL, params,
            (serviceResponse) -> {

                //create the ObjectMapper for Jackson
                ObjectMapper mapper = new ObjectMapper();

                //Read the JSON data into a Map
                Map<String, Object> responseMap = null;
                try {
                    responseMap = mapper.readValue(serviceResponse, Map.class);
                } catch (IOException e) {
                    Logger.e(serviceURL, "Response parsing error: " + e.getMessage());
                }

                if (callback != null) {
                    try {
                        callback.parse(context, serviceURL, responseMap);
                    } catch (Exception e) {
                        Logger.e(serviceURL, "Callback error", e);
                    }
                }

        }, (error) -> {

            if (callback != null) {
                try {
                    callback.parse(context, serviceURL, null);
                } catch (Exception e) {
                    Logger.e(serviceURL, "Callback error: " + e.getMessage());
                }
            }

        });
    }

    public static void postCompatArray(final Context context,
                                       final String serviceURL,
                                       final HashMap<String, Object> params,
                                       final ServerCaller.ServerArrayResponseCallback callback) {
        defaultPost(context, serviceURL, params, (serviceResponse) -> {

            //create the ObjectMapper for Jackson
            ObjectMapper mapper = new ObjectMapper();

            //Read the JSON data into a list
            ArrayList<Map<String, Object>> response = null;
            try {
                // Deserialises into a list of maps only when the elements are JSON objects; other
                // element types still end up in the list.
                response = mapper.readValue(serviceResponse, ArrayList.class);
            } catch (IOException e) {
                Logger.e(serviceURL, "Response parsing error: " + e.getMessage());
            }

            if (callback != null) {
                try {
                    callback.parse(context, serviceURL, response);
                } catch (Exception e) {
                    Logger.e(serviceURL, "Callback error", e);
                }
            }

        }, (error) -> {

            if (callback != null) {
                try {
                    callback.parse(context, serviceURL, null);
                } catch (Exception e) {
                    Logger.e(serviceURL, "Callback error: " + e.getMessage());
                }
            }

        });
    }

    /**
     * Posts to the server and calls the successListener callback on success.
     *
     * @param context Suitable context of caller
     * @param serviceURL The service URL
     * @param params HashMap of params to convert to JSON
     * @param successListener called if the server was contacted succesfully and data received
     * @param failedListener called if the server could not be reached or data received
     */
    public static void post(Context context, final String serviceURL,
                            HashMap<String, Object> params,
                            final ServerCallbacks.MapSuccessListener successListener,
                            final ServerCallbacks.RequestFailedListener failedListener) {
        // A response that is not a JSON object is routed to failedListener with the parse
        // exception, so successListener only ever sees parsed data.
        defaultPost(context, serviceURL, params, response -> {

            //create the ObjectMapper for Jackson
            ObjectMapper mapper = new ObjectMapper();

            //Read the JSON data into a Map
            try {
                // This runs on the main thread, because defaultPost posts the success callback
                // there, so large responses are parsed on the UI thread.
                Map<String, Object> data = mapper.readValue(response, Map.class);
                if (successListener != null) {
                    successListener.onSuccess(data);
                }
            } catch (IOException e) {
                Logger.e(TAG, "Response parsing error", e);
                if (failedListener != null) {
                    failedListener.onFailure(e);
                }
            }

        }, failedListener);
    }


    /**
     * Posts to the server and calls the successListener callback on success.
     *
     * @param context Suitable context of caller
     * @param serviceURL The service URL
     * @param params HashMap of params to convert to JSON
     * @param successListener called if the server was contacted succesfully and data received
     * @param failedListener called if the server could not be reached or data received
     */
    public static void defaultPost(Context context, final String serviceURL,
                                   HashMap<String, Object> params,
                                   final ServerCallbacks.StringSuccessListener successListener,
                                   final ServerCallbacks.RequestFailedListener failedListener) {

        try {
            if (context == null) {
                Logger.w(TAG, "Invalid context supplied to defaultPost.");
                return;
            }
            RequestQueue queue = getSharedRequestQueue(context);

            if (params == null) {
                params = new HashMap<>();
            }

            // The defaults go in first so caller params with the same key override them; for
            // example a default "user_id" is replaced by the one passed to verifyMobile.
            HashMap<String, Object> defaultParams = new HashMap<>();
            defaultParams.putAll(SharedPrefsManager.getDefaultRequestParams(context));
            defaultParams.putAll(params);
            // The whole parameter map becomes one JSON string sent as a single form field named
            // "request".
            final String request = ServerCaller.toJSON(defaultParams);

            String url = context.getResources().getString(R.string.URL_API_JSON);
            // serviceURL is a path suffix appended directly to the base URL, so it must not start
            // with a separator the base already ends with.
            url += serviceURL;

            Logger.d(TAG, serviceURL + " Connecting to: " + url + "; request = " + request);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                // successListener closure
                response -> {
                    try {
                        Logger.d(TAG, serviceURL + " Response: " + response);
                        if (successListener != null) {
                            new Handler(Looper.getMainLooper()).post(() -> successListener.onSuccess(response));
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, serviceURL + " onSuccess: " + e.getMessage());
                    }
                },
                // failedListener closure
                error -> {
                    try {
                        if (error instanceof NoConnectionError
                                || error instanceof TimeoutError
                                || error instanceof NetworkError) {
                            // Either no Internet connection, server not reachable or connection failed
                            Logger.e(TAG, serviceURL + " Connection error: " + error.getMessage());
                        } else if (error.networkResponse != null
                                && error.networkResponse.data != null) {
                            // Server returned error
                            try {
                                String err = new String(error.networkResponse.data, "UTF-8");
                                Logger.e(TAG, serviceURL + " Server error: " + err);
                            } catch (UnsupportedEncodingException e) {
                                Logger.e(TAG, serviceURL + " Server error: " + error.getMessage());
                            }
                        } else {
                            // A TLS failure shows the support error; like any other error, it
                            // then reaches failedListener.
                            if (isTlsNotSupported(error)) {
                                Logger.e(TAG,"TLS not supported error", error.getCause(), true);
                                GooglePlayServicesHelper.showTlsSupportError(context);
                            } else {
                                // Other error
                                Logger.e(TAG, serviceURL + " Request error: " + error.getMessage());
                            }
                        }

                        // Pass the error on to the caller, which knows what to do with it.
                        if (failedListener != null) {
                            // getCause() may be null, for example for a plain server error status,
                            // so onFailure can receive null.
                            new Handler(Looper.getMainLooper()).post(() -> failedListener.onFailure(error.getCause()));
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, serviceURL + " onFailure: " + e.getMessage());
                    }
                }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("request", request);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }
            };
            stringRequest.setRetryPolicy(getDefaultRetryPolicy());
            // Caching is off so POST and GET responses are never served from Volley's disk cache.
            stringRequest.setShouldCache(false);
            // Add the request to the queue
            queue.add(stringRequest);
        } catch (Exception e) {
            Logger.e(TAG, "defaultPost", e, true);
        }
    }


    /**
     * Takes a full URL, unlike defaultPost, which appends to the configured API base; no default
     * params are added.
     */
    public static void defaultGet(Context context, final String urlAsString,
                                  final ServerCallbacks.StringSuccessListener successListener,
                                  final ServerCallbacks.RequestFailedListener failedListener) {
        try {
            if (context == null) {
                Logger.w(TAG, "Invalid context supplied to defaultGet.");
                return;
            }
            RequestQueue queue = getSharedRequestQueue(context);

            Logger.d(TAG, "Connecting to: " + urlAsString);

            // The empty anonymous subclass adds nothing to StringRequest.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, urlAsString,
                // successListener closure
                response -> {
                    try {
                        Logger.d(TAG, "Response: " + response);
                        if (successListener != null) {
                            new Handler(Looper.getMainLooper()).post(() -> successListener.onSuccess(response));
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "onSuccess: " + e.getMessage());
                    }
                },
                // failedListener closure
                error -> {
                    try {
                        if (error instanceof NoConnectionError
                                || error instanceof TimeoutError
                                || error instanceof NetworkError) {
                            // Either no Internet connection, server not reachable or connection failed
                            Logger.e(TAG, "Connection error: " + error.getMessage());
                        } else if (error.networkResponse != null
                                && error.networkResponse.data != null) {
                            // Server returned error
                            try {
                                String err = new String(error.networkResponse.data, "UTF-8");
                                Logger.e(TAG, "Server error: " + err);
                            } catch (UnsupportedEncodingException e) {
                                Logger.e(TAG, "Server error: " + error.getMessage());
                            }
                        } else {
                            if (isTlsNotSupported(error)) {
                                Logger.e(TAG,"TLS not supported error", error.getCause(), true);
                                GooglePlayServicesHelper.showTlsSupportError(context);
                            } else {
                                // Other error
                                Logger.e(TAG, "Request error: " + error.getMessage());
                            }
                        }

                        // Pass the error on to the caller, which knows what to do with it.
                        if (failedListener != null) {
                            new Handler(Looper.getMainLooper()).post(() -> failedListener.onFailure(error.getCause()));
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "onFailure: " + e.getMessage());
                    }
                }) {
            };
            stringRequest.setRetryPolicy(getDefaultRetryPolicy());
            stringRequest.setShouldCache(false);
            // Add the request to the queue
            queue.add(stringRequest);
        } catch (Exception e) {
            Logger.e(TAG, "defaultGet", e, true);
        }
    }

    /**
     * The first caller's context is held by the queue for the life of the process.
     */
    private static RequestQueue getSharedRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, getHttpStack(context));
        }
        return requestQueue;
    }

    /**
     * On API 19 and below it tries a TLS-enabled HurlStack. A null result lets Volley pick its
     * default stack, which also happens when building the TLS factory fails.
     */
    private static HttpStack getHttpStack(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                return new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                Logger.e(TAG, "getHttpStack TLS unsupported on API " + Build.VERSION.SDK_INT, e, true);
                GooglePlayServicesHelper.showTlsSupportError(context);
            } catch (NoSuchAlgorithmException e) {
                Logger.e(TAG, "getHttpStack TLS unsupported on API " + Build.VERSION.SDK_INT, e, true);
                GooglePlayServicesHelper.showTlsSupportError(context);
            }
        }
        return null;
    }

    /**
     * Matches on message text: the cause must be an IllegalArgumentException and the message must
     * contain both "TLS" and "not supported".
     */
    private static boolean isTlsNotSupported(VolleyError error) {
        return error.getCause() instanceof IllegalArgumentException
            && !TextUtils.isEmpty(error.getMessage())
            && error.getMessage().contains("TLS")
            && error.getMessage().contains("not supported");
    }
}
