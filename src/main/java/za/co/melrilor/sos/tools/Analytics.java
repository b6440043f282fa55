/*
 * Holds the string constants used for analytics: the Flurry key, the event names and the parameter
 * keys. Event values are upper-case with underscores, grouped as screen views (VIEW_), taps
 * (CLICK_) and one REQUEST_ event. Parameter keys are lower-case with underscores.
 * AnalyticsHelper.logRawEvent passes names and keys unchanged to both Flurry and Firebase, so a
 * changed value starts a new series in both.
 */
package za.co.melrilor.sos.tools;

/**
 * All members are public static constants; the class has no state or behaviour of its own.
 */
public class Analytics {
    // Flurry
    public static final String  FLURRY_ANALYTICS                    = "YOUR_FLURRY_API_KEY";

    // Event ids
    public static final String  event_view_fnm_dynamic_button       = "VIEW_FNM_DYNAMIC_BUTTON";
    public static final String  event_view_fnm                      = "VIEW_FNM";
    public static final String  event_view_fnm_type                 = "VIEW_FNM_TYPE";
    public static final String  event_view_fnm_service_provider     = "VIEW_FNM_SERVICE_PROVIDER";
    public static final String  event_view_emergency                = "VIEW_EMERGENCY";
    public static final String  event_view_emergency_type           = "VIEW_EMERGENCY_TYPE";
    public static final String  event_view_automatic_triggers       = "VIEW_AUTOMATIC_TRIGGERS";
    public static final String  event_view_about_mysos              = "VIEW_ABOUT_MYSOS";
    public static final String  event_view_location                 = "VIEW_LOCATION";
    public static final String  event_view_history                 = "VIEW_HISTORY";
    public static final String  event_view_my_details               = "VIEW_MY_DETAILS";
    public static final String  event_view_journey                  = "VIEW_JOURNEY";
    public static final String  event_view_journey_type             = "VIEW_JOURNEY_TYPE";
    public static final String  event_view_my_emergency_contacts    = "VIEW_MY_EMERGENCY_CONTACTS";
    public static final String  event_view_my_service_providers     = "VIEW_MY_SERVICE_PROVIDERS";
    public static final String  event_view_settings                 = "VIEW_SETTINGS";
    public static final String  event_view_support                  = "VIEW_SUPPORT";
    public static final String  event_view_test_mysos               = "VIEW_TEST_MYSOS";
    public static final String  event_view_tutorial                 = "VIEW_TUTORIAL";
    /**
     * Click events record taps on the emergency, dynamic-button and FNM controls, apart from the
     * view events above.
     */
    public static final String  event_click_emergency_phone         = "CLICK_EMERGENCY_PHONE";
    public static final String  event_click_emergency_dynamic_button= "CLICK_EMERGENCY_DYNAMIC_BUTTON";
    public static final String  event_click_fnm_phone               = "CLICK_FNM_PHONE";
    public static final String  event_click_fnm_detail_phone        = "CLICK_FNM_DETAIL_PHONE";
    public static final String  event_click_fnm_detail_navigation   = "CLICK_FNM_DETAIL_NAVIGATION";
    public static final String  event_click_fnm_detail_report       = "CLICK_FNM_DETAIL_REPORT";
    /**
     * Not a view or a tap: this names a reverse-geocoding request made by the app.
     */
    public static final String  event_request_reverse_geocoding     = "REQUEST_REVERSE_GEOCODING";
    public static final String  event_click_share_mysos             = "CLICK_SHARE_MYSOS";
    public static final String  event_click_sign_out                = "CLICK_SIGN_OUT";

    // Params ids
    public static final String  param_type_id                      = "type_id";
    public static final String  param_service_provider_id           = "service_provider_id";
    public static final String  param_dynamic_button_id             = "dynamic_button_id";
    public static final String  param_user_id                       = "user_id";
}
