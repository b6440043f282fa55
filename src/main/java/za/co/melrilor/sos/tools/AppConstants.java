/*
 * Gathers, as static fields of one class with no methods, the fixed strings and numbers that other
 * code shares for intent extras, preference keys, dialog tags, service names, request and response
 * field names, date patterns and timing defaults. Nearly every field is a public static final
 * literal, which Java treats as a compile-time constant and copies into each class that reads it,
 * so changing a value means rebuilding those readers too. Only four names built by concatenation,
 * two aliases and two TimeUnit conversions take their values from other fields. Four timing longs
 * are left non-final. The class holds no other state and needs no call order; its fields are set
 * when it is first used.
 */
package za.co.melrilor.sos.tools;

import java.util.concurrent.TimeUnit;

/**
 * Container for constants used throughout the application.
 */
public class AppConstants {

    /* INTENT EXTRAS */
    public static final String intent_extra_source = "source";
    /**
     * These three values and intent_extra_source above are short lowercase words, and
     * String.equals is case-sensitive, so a received "Settings" or "HARDWARE_BACK" would match
     * none of them.
     */
    public static final String intent_extra_source_hardware_back = "hardware_back";
    public static final String intent_extra_source_header_back = "header_back";
    public static final String intent_extra_source_settings = "settings";

    /**
     * intent_extra_type holds "type", the same text as param_type further down. If one Intent or
     * Bundle receives both, they land on a single key and the later put replaces the earlier
     * value.
     */
    public static final String intent_extra_type = "type";
    public static final String intent_extra_type_position = "position";
    public static final String intent_extra_type_add = "add";
    public static final String intent_extra_type_edit = "edit";

    /**
     * intent_extra_other is lowercase "other", while POLICY_OPTION_OTHER and policy_option_other
     * are "Other". These texts are not equal under equals; only equalsIgnoreCase treats them as
     * the same.
     */
    public static final String intent_extra_other = "other";

    public static final String intent_extra_out_type = "out_type";
    public static final String intent_extra_action = "action";
    public static final String intent_extra_action_all = "all";

    public static final String intent_extra_counter = "counter";
    public static final String intent_extra_option = "option";

    public static final String intent_extra_planned_duration = "planned_duration";

    public static final String intent_extra_notifications = "notifications";

    public static final String intent_extra_emergency_event_type = "emergency_event_type";
    public static final String intent_extra_notification_message_text = "message_text";

    /**
     * This key is camelCase, unlike the snake_case extras around it. Read it through this field
     * rather than retyping the name in either style, or the lookup finds no entry.
     */
    public static final String intent_extra_fnmServiceProviderId = "fnmServiceProviderId";

    /**
     * These two extras do not share text with the preference keys
     * JOURNEY_EMERGENCY_SERVICE_TYPE_ID and flag_emergency_state. A value put under one of these
     * cannot be read back under one of those.
     */
    public static final String intent_extra_journey_emergency_state_flag = "journey_emergency_state_flag";
    public static final String intent_extra_journey_emergency_service_type_id = "journey_emergency_service_type_id";

    // The global app version code
    public static final String APP_VERSION_CODE = "app_version";
    /**
     * This value repeats its field name. APP_VERSION_CODE just above stores lowercase
     * "app_version", the same text held by alert_dialog_string_app_version and param_app_version.
     */
    public static final String APP_VERSION_NAME = "APP_VERSION_NAME";

    // General private shared preferences
    public final static String LOGIN_PREFS = "20131204";
    /**
     * From here each key's text repeats its field name. Stored entries are found by that text, so
     * renaming a field is harmless. Changing its text leaves anything saved under the old text
     * unreadable by every later lookup.
     */
    public final static String USER_ID = "USER_ID";
    public final static String ACCESS_TOKEN = "ACCESS_TOKEN";
    public final static String PUSH_ID = "PUSH_ID";
    public final static String REGISTRATION_TYPE = "REGISTRATION_TYPE";
    public final static String FIRST_LOGIN = "FIRST_LOGIN";
    /**
     * Each of these five keys is its own entry. Writing one leaves the other four holding whatever
     * they held before, so a partial update can mix old and new values.
     */
    public final static String AUTOMATIC_EMERGENCY_STATE = "AUTOMATIC_EMERGENCY_STATE";
    public final static String AUTOMATIC_EMERGENCY_PROVIDER_NUMBER = "AUTOMATIC_EMERGENCY_PROVIDER_NUMBER";
    public final static String AUTOMATIC_EMERGENCY_SERVICE_PROVIDER_ID = "AUTOMATIC_EMERGENCY_SERVICE_PROVIDER_ID";
    public final static String AUTOMATIC_EMERGENCY_SERVICE_VOICECALL = "AUTOMATIC_EMERGENCY_SERVICE_VOICECALL";
    public final static String AUTOMATIC_EMERGENCY_SERVICE_TYPE_ID = "AUTOMATIC_EMERGENCY_SERVICE_TYPE_ID";
    public final static String POLICY_PROVIDER_TYPE_IDS = "POLICY_PROVIDER_TYPE_IDS";
    public final static String AUTOMATIC_TIMER_STATE = "AUTOMATIC_TIMER_STATE";
    public final static String AUTOMATIC_TIMER_ENABLE = "AUTOMATIC_TIMER_ENABLE";
    /**
     * AUTOMATIC_TIMER_SESSION_TIMES is a separate key from SESSION_TIME_START and SESSION_TIME_END
     * below. Writing one of the three does not touch the others.
     */
    public final static String AUTOMATIC_TIMER_SESSION_TIMES = "AUTOMATIC_TIMER_SESSION_TIMES";
    public final static String AUTOMATIC_TIMER_TIME = "AUTOMATIC_TIMER_TIME";
    public final static String AUTOMATIC_TIMER_SOUND_STATE = "AUTOMATIC_TIMER_SOUND_STATE";
    public final static String TERMS_ACCEPTED_AT = "TERMS_ACCEPTED_AT";
    public final static String TERMS_UPDATED_AT = "TERMS_UPDATED_AT";
    public final static String DEFAULT_COUNTRY_DIALLING_CODE = "DEFAULT_COUNTRY_DIALLING_CODE";
    public final static String MONTHLY_REMINDER_STATE = "MONTHLY_REMINDER_STATE";
    public final static String SESSION_TIME_START = "SESSION_TIME_START";
    public final static String SESSION_TIME_END = "SESSION_TIME_END";
    public final static String DEVELOPER_MODE = "DEVELOPER_MODE";
    public final static String DEVELOPER_PREFS = "DEVELOPER_PREFS";
    public final static String DEVICE_TIME = "DEVICE_TIME";
    public final static String USSD_SERVICE = "USSD_SERVICE";
    public final static String USSD_SERVICE_CODE = "USSD_SERVICE_CODE";

    // Further shared preference keys
    public final static String JOURNEY_TIMER_STATE = "JOURNEY_TIMER_STATE";
    /**
     * Two keys here store text that differs from their field names.
     * JOURNEY_EMERGENCY_SERVICE_TYPE_ID saves as "JOURNEY_SERVICE_TYPE_ID", and
     * JOURNEY_START_STATE saves as "JOURNEY_TIMER_STARTED". Search stored data by those texts.
     * Keep them unchanged so values saved earlier stay readable.
     */
    public final static String JOURNEY_EMERGENCY_SERVICE_TYPE_ID = "JOURNEY_SERVICE_TYPE_ID";
    public final static String JOURNEY_ID = "JOURNEY_ID";
    public final static String JOURNEY_START_STATE = "JOURNEY_TIMER_STARTED";
    public final static String JOURNEY_DURATION_TIME = "JOURNEY_DURATION_TIME";
    public final static String USER_MOBILE_NUMBER = "USER_MOBILE_NUMBER";
    /**
     * SYNC_VERSION is lowercase "sync_version", identical to param_sync_version. SYNCED_DATA
     * beside it is upper case, so a lookup must use the exact text of the field it means.
     */
    public final static String SYNC_VERSION = "sync_version";
    public final static String SYNCED_DATA = "SYNCED_DATA";
    public final static String BACKGROUND_LOCATION_DISCLOSURE = "BACKGROUND_LOCATION_DISCLOSURE";
    public final static String TERMS = "TERMS";
    /**
     * POLICY_OPTION_OTHER and policy_option_other are two separate literals with the same text
     * "Other". Equal string literals are interned, so they compare equal even with ==, but editing
     * one later does not change the other.
     */
    public final static String POLICY_OPTION_OTHER = "Other";
    /**
     * EMERGENCY_ENTITY_DEFAULT is its own literal "myself", equal to EMERGENCY_ENTITY_MYSELF but
     * not a reference to it. Unlike emergency_state further down, changing MYSELF leaves DEFAULT
     * as it was. Values compared against these must be lowercase and keep the space in "someone
     * else".
     */
    public final static String EMERGENCY_ENTITY_SOMEONE_ELSE = "someone else";
    public final static String EMERGENCY_ENTITY_MYSELF = "myself";
    public final static String EMERGENCY_ENTITY_DEFAULT = "myself";

    // Journey types
    public final static String domain_journey = "JOURNEY";

    // FNM types
    public final static String domain_sos = "SOS";
    /**
     * domain_sos and domain_fnm are short upper-case tags, as is domain_journey. The domain_
     * fields that follow are lowercase and mostly repeat or shorten their field names.
     */
    public final static String domain_fnm = "FNM";

    // Other domain constants
    public final static String domain_dynamic_buttons_sos = "domain_dynamic_buttons_sos";
    public final static String domain_dynamic_buttons_fnm = "domain_dynamic_buttons_fnm";
    public final static String domain_emergency_breadcrumbs = "domain_emergency_breadcrumbs";
    public final static String domain_journey_breadcrumbs = "domain_journey_breadcrumbs";
    /**
     * From here several values drop the domain_ prefix their names carry. For example,
     * domain_current_country is "current_country" and domain_profile_id is "profile_id", the same
     * texts as param_current_country and param_profile_id. Kept in one map or Bundle, each such
     * pair would share a single entry.
     */
    public final static String domain_gps_format_option = "gps_format_option";
    public final static String gps_format_failed = "Could not convert.";
    /**
     * The three labels name standard ways to write one angle. For example, 33.5 reads 33.5° in
     * decimal degrees, 33° 30.0' in degrees decimal minutes (0.5 × 60 = 30.0), and 33° 30' 0" in
     * degrees, minutes, seconds. Comparing against these labels depends on their exact wording,
     * commas included.
     */
    public final static String gps_format_option_decimal_degrees = "Decimal degrees";
    public final static String gps_format_option_degrees_decimal_minutes = "Degrees decimal minutes";
    public final static String gps_format_option_degrees_minutes_seconds = "Degrees, minutes, seconds";
    public final static String ascii_symbol_degrees = "\u00B0";
    public final static String domain_location_country_not_supported = "location_country_not_supported";
    public final static String domain_location_country_change = "location_country_change";
    public final static String domain_supported_countries = "domain_supported_countries";
    public final static String domain_current_country = "current_country";
    public final static String domain_dev_country = "dev_country";
    public final static String domain_profile_id = "profile_id";

    // Alert dialog fragments
    public final static String alert_dialog_string_app_version = "app_version";
    /**
     * The dialog tags mix spaces and underscores, such as "NO GPS" against "WEBVIEW_INTENT", so
     * they are safest used through their fields. alert_dialog_string_app_version above is
     * lowercase "app_version" and shares its text with APP_VERSION_CODE and param_app_version.
     */
    public final static String alert_dialog_string_activate_emergency = "ACTIVATE SOS EMERGENCY";
    public final static String alert_dialog_string_get_sync_data_error = "SYNC DATA ERROR";
    public final static String alert_dialog_string_get_sync_data_parse_error = "SYNC DATA PARSE ERROR";
    public final static String alert_dialog_string_get_sync_version_error = "GET SYNC VERSION ERROR";
    public final static String alert_dialog_string_get_sync_version_parsing_error = "GET SYNC VERSION PARSE ERROR";
    public final static String alert_dialog_string_dynamic_button_error = "DYNAMIC BUTTON ERROR";
    public final static String alert_dialog_string_dynamic_button_parse_error = "DYNAMIC BUTTON PARSE ERROR";
    public final static String alert_dialog_string_webview_intent = "WEBVIEW_INTENT";
    public final static String alert_dialog_string_logout = "LOGOUT";
    public final static String alert_dialog_string_background_location = "WARN BACKGROUND LOCATION";
    public final static String alert_dialog_string_permission_request_all = "PERMISSION_REQUEST_ALL";
    public final static String alert_dialog_string_permission_rationale_storage = "PERMISSION_RATIONALE_STORAGE";
    public final static String alert_dialog_string_permission_rationale_read_contacts = "PERMISSION_RATIONALE_CONTACTS";
    public final static String alert_dialog_string_permission_rationale_camera = "PERMISSION_RATIONALE_CAMERA";
    public final static String alert_dialog_string_notification = "NOTIFICATION";
    public final static String alert_dialog_string_notice = "NOTICE";
    public final static String alert_dialog_string_cannot_view_history_now = "CANNOT VIEW HISTORY NOW";
    public final static String alert_dialog_string_dismiss_tutorial_cards = "DISMISS TUTORIAL CARDS";
    public final static String alert_dialog_string_no_gps = "NO GPS";
    public final static String alert_dialog_string_no_internet = "NO INTERNET";
    /**
     * This tag starts with the text of alert_dialog_string_no_internet, so a startsWith check for
     * "NO INTERNET" matches both. Only equals keeps them apart.
     */
    public final static String alert_dialog_string_no_internet_journey_status_check = "NO INTERNET JOURNEY STATUS CHECK";
    public final static String alert_dialog_string_no_location = "NO LOCATION";
    public final static String alert_dialog_string_no_address = "NO ADDRESS";
    public final static String alert_dialog_string_journey_emergency = "JOURNEY EMERGENCY";
    public static final String alert_dialog_string_country_change_detected = "COUNTRY CHANGE DETECTED";
    public static final String alert_dialog_string_country_change_not_supported = "COUNTRY CHANGE NOT SUPPORTED";
    public static final String alert_dialog_string_error_location = "ERROR LOCATION";

    // Timer
    public final static String timer_ran_out_text = "00:00:00";

    // Time between location tracking event intervals
    public static long default_run_location_time_interval = 1000L * 60L * 3L; // 3  minutes
    /**
     * These four timing fields are static but not final. They are read at the moment of use rather
     * than copied into readers, and any assignment changes them for every reader in the process.
     * With long arithmetic from the L suffixes, 1000L * 60L * 3L is 180000 ms and 1000L * 10L is
     * 10000 ms.
     */
    public static long default_location_time_interval = 1000L * 10L; // 10 seconds
    public static long default_distance_interval = 50;
    /**
     * The cool-down works out to 1000 × 60 × 5 = 300000 ms. No unit is stated for
     * default_distance_interval above, which is a bare 50.
     */
    public static long automaticTimerCoolDown = 1000L * 60L * 5L; // 5 minute cool down

    // Emergency tracking defaults
    public static final long default_emergency_tracking_interval_seconds = TimeUnit.MINUTES.toSeconds(3L);
    /**
     * TimeUnit conversions are method calls, not compile-time constants. These two are therefore
     * set when the class initializes and are not copied into readers. The interval comes out as
     * 180 seconds and the duration as 60 minutes, so 3600 / 180 = 20 intervals fit in one
     * duration. The interval spans the same time as default_run_location_time_interval but is
     * counted in seconds, not milliseconds.
     */
    public static final long default_emergency_tracking_duration_minutes = TimeUnit.HOURS.toMinutes(1L);

    // The translation for loading
    public final static String TEXT_LOADING = "Loading...";
    /**
     * EMERGENCY_EVENT_TYPE_SOS, "emergency_sos", is a prefix of EVENT_TYPE_SOS_BUTTON,
     * "emergency_sos_button", so a startsWith test on the first also matches the second. Use
     * equals when they must be told apart.
     */
    public final static String EMERGENCY_EVENT_TYPE_SOS = "emergency_sos";
    public final static String EVENT_TYPE_SOS_BUTTON = "emergency_sos_button";
    public final static String EVENT_TYPE_AUTOMATIC = "emergency_automatic";
    public final static String EVENT_TYPE_CLEARED = "emergency_cleared";
    /**
     * EVENT_TYPE_JOURNEY is the only event type here without the emergency_ prefix, so a prefix
     * test for "emergency_" excludes it.
     */
    public final static String EVENT_TYPE_JOURNEY = "journey_overdue";
    public final static String EVENT_TYPE_BACKGROUND = "emergency_background";
    public final static String EVENT_TYPE_DYNAMIC = "emergency_dynamic";
    public final static int automatic_trigger_default_time = 60;

    // Policy provider options
    public final static int policy_option_provider_id_none = 0;
    /**
     * The two sentinel ids, 0 for none and -1 for other, differ from each other. Each pairs by
     * name with one of the labels below: "None" and "Other".
     */
    public final static int policy_option_provider_id_other = -1;
    public final static String policy_option_none = "None";
    public final static String policy_option_other = "Other";

    // Support API calls
    public final static String WEBSITE_RELATIVE_PATH_FAQ = "faqs.html";
    public final static String display_tutorial_cards = "display_tutorial_cards";

    // Dynamic Buttons
    public final static String key_dynamic_buttons_sos = "key_dynamic_buttons_sos";
    public final static String key_dynamic_buttons_fnm = "key_dynamic_buttons_fnm";
    /**
     * Three is the count of buttons named for the contracted state. Expanding is given 250 and
     * contracting 200, both longs with no unit written here, so contracting is 50 shorter than
     * expanding.
     */
    public final static int number_of_dynamic_buttons_contracted = 3;
    public final static long duration_dynamic_buttons_expanding = 250;
    public final static long duration_dynamic_buttons_contracting = 200;
    /**
     * When a fade out, the wait and a fade in run back to back, one transition takes 750 + 2000 +
     * 500 = 3250 ms.
     */
    public final static int dynamic_buttons_transition_animation_time_between = 2000;       // 2 seconds wait
    public final static int dynamic_buttons_transition_animation_fade_in_duration = 500;    // 0.5 seconds
    public final static int dynamic_buttons_transition_animation_fade_out_duration = 750;   // 0.75 seconds

    // Fragment tags
    public final static String frag_tag_sos = "sosFragment";
    /**
     * A fragment tag is matched by exact text, so each must stay distinct from the others. These
     * three are camelCase, unlike most values in this class.
     */
    public final static String frag_tag_journey = "journeyFragment";
    public final static String frag_tag_fnm = "fnmFragment";

    // Background broadcast intent actions
    public final static String NOTIFICATION_ACTION_TEST_APP = "TEST_APP";
    /**
     * Both journey action names begin with "JOURNEY_TIMER", so a startsWith check on the first
     * also matches JOURNEY_TIMER_RAN_OUT. Only equals separates them.
     */
    public final static String NOTIFICATION_ACTION_JOURNEY_TIMER = "JOURNEY_TIMER";
    public final static String NOTIFICATION_ACTION_JOURNEY_TIMER_RAN_OUT = "JOURNEY_TIMER_RAN_OUT";
    /**
     * Each channel comes as a pair: a lowercase id, hyphenated where it has two words, and a
     * capitalised title. This lets the shown title change without altering the id it is matched
     * by.
     */
    public final static String NOTIFICATION_CHANNEL_REMINDERS_ID = "reminders";
    public final static String NOTIFICATION_CHANNEL_REMINDERS_NAME = "Reminders";
    public final static String NOTIFICATION_CHANNEL_EMERGENCY_ID = "emergency";
    public final static String NOTIFICATION_CHANNEL_EMERGENCY_NAME = "Emergencies";
    public final static String NOTIFICATION_CHANNEL_EMERGENCY_TRACKING_ID = "emergency-tracking";
    public final static String NOTIFICATION_CHANNEL_EMERGENCY_TRACKING_NAME = "Emergency Tracking";
    public final static String NOTIFICATION_CHANNEL_UPDATES_ID = "updates";
    public final static String NOTIFICATION_CHANNEL_UPDATES_NAME = "Updates";
    public final static String NOTIFICATION_CHANNEL_JOURNEY_TRACKING_ID = "journey-tracking";
    public final static String NOTIFICATION_CHANNEL_JOURNEY_TRACKING_NAME = "Journey Tracking";

    // Settings options
    public final static String settings_option_tutorial = "Tutorial";
    /**
     * These labels are display text. Any comparison against them depends on the exact wording and
     * capitalisation, including the mixed case inside some of them.
     */
    public final static String settings_option_test_mysos = "Test mySOS";
    public final static String settings_option_my_location = "My Location";
    public final static String settings_option_history = "History";
    public final static String settings_option_my_emergency_contacts = "My Emergency Contacts";
    public final static String settings_option_my_service_providers = "My Service Providers";
    public final static String settings_option_automatic_triggers = "Automatic Triggers";
    public final static String settings_option_share_mysos = "Share mySOS";
    public final static String settings_option_my_details = "My Details";
    public final static String settings_option_about_mysos = "About mySOS";
    public final static String settings_option_support = "Support";
    public final static String settings_option_sign_out = "Sign Out";

    // Settings options webview links
    public final static String SETTINGS_OPTIONS_WEBVIEW_ABOUT_SOS = "webview/about_this_app";
    /**
     * REPORT_INCORRECT_DATA and SUPPORT hold the same path, "webview/support", so the two options
     * lead to the same place. Giving one a new path splits them.
     */
    public final static String SETTINGS_OPTIONS_WEBVIEW_REPORT_INCORRECT_DATA = "webview/support";
    public final static String SETTINGS_OPTIONS_WEBVIEW_SUPPORT = "webview/support";
    public final static String SETTINGS_OPTIONS_WEBVIEW_HISTORY = "webview/emergency_history";

    // Local Receiver Constants
    public static final String PACKAGE_NAME = "za.co.melrilor.sos";
    /**
     * The two result codes are the ints 0 and 1. A receiver that checks only for SUCCESS_RESULT
     * treats every other value as not success.
     */
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    /**
     * This resolves to "za.co.melrilor.sos.RECEIVER". Lines 237 to 239 are built the same way, so
     * changing PACKAGE_NAME changes all four action and extra names.
     */
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    /**
     * A String concatenation of compile-time constants is itself one. These four derived names are
     * therefore copied into readers just like the plain literals.
     */
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    public static final String ACTION_RESP = PACKAGE_NAME + ".MESSAGE_PROCESSED";

    // Default number of results for searches sent to the API
    public final static int default_results_count = 20;

    // All bundle arguments passed around the app
    public final static String WEB_SERVICE = "SERVICE";
    /**
     * WEB_SERVICE stores "SERVICE" rather than its own name, and VERIFICATION stores lowercase
     * "verification". Neither text can be guessed from its field name alone.
     */
    public final static String VERIFICATION = "verification";
    public final static String bundle_args_string = "string";

    // All webview request constants
    public final static String WEBVIEW_TERMS_AND_CONDITIONS = "webview/terms_and_conditions";
    /**
     * These values are relative two-segment paths with no leading slash.
     * WEBVIEW_SOS_SERVICE_PROVIDER and WEBVIEW_FNM_SERVICE_PROVIDER_DETAILS below instead hold
     * phrases with spaces, so they do not share that path form.
     */
    public final static String WEBVIEW_TROUBLESHOOT_PIN = "verification/troubleshooting";
    public final static String WEBVIEW_VERIFY_DEVICE = "device/confirm_device";
    public final static String WEBVIEW_CHANGE_PASSWORD = "password/change";
    public final static String WEBVIEW_FORGOT_PASSWORD = "password/confirm_email";
    public final static String WEBVIEW_SOS_SERVICE_PROVIDER = "sos service provider webview";
    public final static String WEBVIEW_FNM_SERVICE_PROVIDER_DETAILS = "fnm service provider webview";

    // Google compatible status
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // Web service API constants
    public final static String os_platform_android = "ANDROID";
    public final static String SERVICE_GET_APP_VERSION = "get_app_version";
    public final static String SERVICE_ACCEPT_TERMS = "accept_terms";
    public final static String SERVICE_GET_SYNC_DATA = "get_sync_data";
    /**
     * The names of this field and of SERVICE_CHECK_SERIVCE_PROVIDERS_VERSION below do not match
     * their texts, which are "sync_auto_activators_data" and "sync_auto_activators_version".
     * Search for calls by the text, not the field name.
     */
    public final static String SERVICE_GET_SERIVCE_PROVIDERS_DATA = "sync_auto_activators_data";
    public final static String SERVICE_CHECK_SYNC_VERSION = "check_sync_version";
    public final static String SERVICE_CHECK_SERIVCE_PROVIDERS_VERSION = "sync_auto_activators_version";
    public final static String SERVICE_GET_DYNAMIC_BUTTONS = "get_dynamic_buttons";
    public final static String SERVICE_VERIFY_MOBILE = "verify_mobile";
    public final static String SERVICE_RESEND_MOBILE_VERIFICATION = "resend_mobile_verification";
    public final static String SERVICE_SIGN_IN = "sign_in";
    public final static String SERVICE_FACEBOOK_SIGN_IN = "facebook_sign_in";
    public final static String SERVICE_FACEBOOK_VERIFY_MOBILE = "facebook_verify_mobile";
    public final static String SERVICE_START_JOURNEY = "start_journey";
    public final static String SERVICE_UPDATE_JOURNEY_LOCATION = "update_journey_location";
    public final static String SERVICE_END_JOURNEY = "end_journey";
    public final static String SERVICE_CHECK_JOURNEY_EMERGENCY_STATUS = "check_journey_emergency_status";
    public final static String SERVICE_ACTIVATE_EMERGENCY = "activate_sos_emergency";
    public final static String SERVICE_CLEAR_EMERGENCY = "clear_emergency";
    public final static String SERVICE_TEST_SOS_EMERGENCY = "test_sos_emergency";
    public final static String SERVICE_UPDATE_EMERGENCY_CONTACT = "update_emergency_contact";
    public final static String SERVICE_DELETE_EMERGENCY_CONTACT = "delete_emergency_contact";
    public final static String SERVICE_ADD_EMERGENCY_CONTACTS = "add_emergency_contacts";
    public final static String SERVICE_GET_EMERGENCY_CONTACTS = "get_emergency_contacts";
    public final static String SERVICE_UPDATE_EMERGENCY_LOCATION = "update_emergency_location";
    public final static String SERVICE_GET_USER_DETAILS = "get_user_details";
    public final static String SERVICE_GET_USER_DETAILS_OPTIONS = "get_user_details_options";
    public final static String SERVICE_UPDATE_USER_DETAILS = "update_user_details";
    public final static String SERVICE_GET_FNM_SERVICE_PROVIDERS = "get_fnm_service_providers";
    public final static String SERVICE_SEARCH_FNM_SERVICE_PROVIDERS = "search_fnm_service_providers";
    public final static String SERVICE_GET_FNM_DYNAMIC_BUTTON_SERVICE_PROVIDERS = "get_fnm_dynamic_button_service_providers";
    public final static String SERVICE_SEARCH_FNM_DYNAMIC_SERVICE_PROVIDERS = "search_fnm_dynamic_service_providers";
    /**
     * SERVICE_GET_SOS_SERVICE_PROVIDERS is the only service name here written as a slash path,
     * "emergency/providers". The rest are single snake_case words.
     */
    public final static String SERVICE_GET_SOS_SERVICE_PROVIDERS = "emergency/providers";
    public final static String SERVICE_GET_RELATIONSHIP_TYPES = "get_relationship_types";
    public final static String SERVICE_UPDATE_DETAILS = "update_details";
    public final static String SERVICE_SET_USER_CURRENT_COUNTRY = "set_user_current_country";

    // General parse parameters
    public final static String parsing_param_success = "success";
    public final static String parsing_param_error_code = "error_code";
    public final static String parsing_param_user_message = "user_message";
    public final static String parsing_param_validation_errors = "validation_errors";

    // Result bundle parameter strings
    public final static String param_user_id = "user_id";
    public final static String param_access_token = "access_token";
    public final static String param_app_version = "app_version";
    public final static String param_push_id = "push_id";
    public final static String param_registration_type = "registration_type";
    public final static String param_emergency_contacts = "emergency_contacts";
    public final static String param_dynamic_buttons = "dynamic_buttons";
    public final static String param_id = "id";
    public final static String param_dynamic_button_sos = "sos";
    public final static String param_dynamic_button_fnm = "fnm";
    public final static String param_profile_id = "profile_id";
    public final static String param_current_country = "current_country";
    public final static String param_country_code = "country_code";
    public final static String param_contact_id = "contact_id";
    public final static String param_dynamic_button_emergency_id = "dynamic_button_emergency_id";
    public final static String param_label = "label";
    public final static String param_telephone = "telephone";
    public final static String param_custom_provider_name = "custom_provider_name";
    public final static String param_service_provider_id = "service_provider_id";
    public final static String param_service_type_id = "service_type_id";
    /**
     * param_emergency_service_type_id is upper-case "SOS_SERVICE_TYPE_ID", while
     * param_sos_service_type_id further down is lowercase "sos_service_type_id". The two differ
     * only in case, so equals and most map lookups treat them as different keys.
     */
    public final static String param_emergency_service_type_id = "SOS_SERVICE_TYPE_ID";
    public final static String param_provider = "provider";
    public final static String param_provider_id = "provider_id";
    public final static String param_status = "status";
    public final static String param_first_name = "first_name";
    public final static String param_last_name = "last_name";
    public final static String param_name = "name";
    public final static String param_description = "description";
    public final static String param_version = "version";
    public final static String param_sync_version = "sync_version";
    public final static String param_accuracy = "accuracy";
    public final static String param_speed = "speed";
    public final static String param_course = "course";
    public final static String param_emergency_id = "emergency_id";
    public final static String param_default_auto_service_provider_number = "default_auto_service_provider_number";
    public final static String param_default_auto_service_provider_id = "default_auto_service_provider_id";
    public final static String param_default_auto_service_provider_type_id = "default_auto_service_provider_type_id";
    public final static String param_default_auto_service_provider_voicecall = "default_auto_service_provider_voicecall";
    public final static String param_user_tracking_interval = "user_tracking_interval";
    /**
     * The _seconds and _minutes suffixes exist only in these field names. The texts are plain
     * "emergency_tracking_interval" and "emergency_tracking_duration", so the unit is implied by
     * the defaults above: 180 seconds and 60 minutes.
     */
    public final static String param_emergency_tracking_interval_seconds = "emergency_tracking_interval";
    public final static String param_emergency_tracking_duration_minutes = "emergency_tracking_duration";
    public final static String param_continuous_emergency_tracking = "continuous_emergency_tracking";
    public final static String param_continuous_user_tracking = "continuous_user_tracking";
    public final static String param_email = "email";
    public final static String param_mobile_number = "mobile_number";
    public final static String param_offset = "offset";
    public final static String param_batch_code = "batch_code";
    public final static String param_breadcrumbs = "breadcrumbs";
    /**
     * The four journey status texts are distinct lowercase words. A status received as any other
     * text, or in another case, equals none of them.
     */
    public final static String param_journey_status_running = "running";
    public final static String param_journey_status_stopped = "stopped";
    public final static String param_journey_status_interruped = "interruped";
    public final static String param_journey_status_overdue = "overdue";
    public final static String param_device_model = "device_model";
    public final static String param_new_journey = "new_journey";
    public final static String param_journey_id = "journey_id";
    public final static String param_journey_type_id = "journey_type_id";
    public final static String param_force_overdue = "force_overdue";
    public final static String param_entity = "entity";
    /**
     * param_emergency_entity and param_entity above are separate keys. The values they carry may
     * be compared with EMERGENCY_ENTITY_MYSELF and EMERGENCY_ENTITY_SOMEONE_ELSE.
     */
    public final static String param_emergency_entity = "emergency_entity";
    public final static String param_emergency_voice_call = "emergency_voice_call";
    public final static String param_relationship_type_id = "relationship_type_id";
    public final static String param_start_tracking_device_time = "start_tracking_device_time";
    public final static String param_policies = "policies";
    public final static String param_type = "type";
    public final static String param_battery = "battery";
    public final static String param_verified = "verified";
    public final static String param_count = "count";
    public final static String param_udid = "udid";
    public final static String param_policy_number = "policy_number";
    public final static String param_service_provider_number = "service_provider_number";
    public final static String param_type_id = "type_id";
    public static final String param_services = "services";
    public final static String param_service_providers = "service_providers";
    public final static String param_provider_type_id = "provider_type_id";
    public final static String param_address = "address";
    public final static String param_latitude = "latitude";
    public final static String param_longitude = "longitude";
    /**
     * Coordinates have two spellings here: "latitude"/"longitude" and "lat"/"lon". Reading a pair
     * under the spelling it was not written with finds nothing.
     */
    public final static String param_lat = "lat";
    public final static String param_lon = "lon";
    public final static String param_distance_to_poi = "distance_to_poi";
    public final static String param_formatted_address = "formatted_address";
    public final static String param_sublocality = "sublocality";
    public final static String param_locality = "locality";
    public final static String param_administrative_area = "administrative_area";
    public final static String param_street = "street";
    public final static String param_postal_code = "postal_code";
    public final static String param_country = "country";
    public final static String param_policy_providers = "policy_providers";
    public final static String param_notes = "notes";
    public final static String param_event_source = "event_source";
    public final static String param_cleared_at = "cleared_at";
    public final static String param_device_time = "device_time";
    public final static String param_emergency_event_type = "emergency_event_type";
    public final static String param_emergency_user_notified = "emergency_user_notified";
    /**
     * param_fnm_dynamic_button_id stores "dynamic_button_id" without the fnm part of its name. It
     * is a different key from param_dynamic_button_emergency_id.
     */
    public final static String param_fnm_dynamic_button_id = "dynamic_button_id";
    public final static String param_sos_service_type_id = "sos_service_type_id";
    public final static String param_rsa_id = "rsa_id";
    public final static String param_webview_title = "webview_title";
    public final static String param_webview_url = "webview_url";
    public final static String param_emergency_url = "emergency_url";
    public final static String param_options = "options";
    public final static String param_operating_hours = "operating_hours";
    public final static String param_picture_url = "picture_url";
    public final static String param_home_country = "home_country";
    public final static String param_device_timezone = "device_timezone";
    public final static String param_search_string = "search_string";
    public final static String param_ussd_code = "ussd_code";
    public final static String param_resolution_description = "resolution_description";
    public final static String param_start_time = "start_time";
    public final static String param_end_date = "end_date";
    public final static String param_event_type = "event_type";
    public final static String param_data_source = "data_source";
    /**
     * param_message holds "message", the same text as notification_action_message further down.
     */
    public final static String param_message = "message";
    public final static String param_location_time = "location_time";
    public final static String param_os_platform = "os_platform";
    public final static String param_os_version = "os_version";
    public final static String param_supported_countries = "supported_countries";
    public final static String param_image_url_disabled = "image_url_disabled";
    public final static String param_image_url_active = "image_url_active";
    public final static String param_image_url_emergency = "image_url_emergency";
    public final static String param_image_url_fnm = "image_url_fnm";
    public final static String param_website_url = "website_url";
    public final static String param_sos_service_provider = "sos_service_provider";
    public final static String param_sos_service_type = "sos_service_type";
    public final static String param_navigation_url = "navigation_url";
    public final static String param_fnm_type_id = "fnm_type_id";
    public final static String param_alert_string = "alert_string";
    public final static String param_type_string = "type_string";
    public final static String param_is_webview = "is_webview";
    public final static String param_alert_dialog_fragment = "alert_dialog_fragment";
    public final static String param_background_service_errors = "background_service_errors";
    public final static String param_user_option_custom = "user_option_custom";
    public final static String param_user_option = "user_option";
    /**
     * The text here is "new_emergency_tracker", not "new_emergency_tracking" as the field name
     * suggests.
     */
    public final static String param_new_emergency_tracking = "new_emergency_tracker";
    public final static String param_journey_emergency_state = "journey_emergency_state";
    public final static String param_service_provider_telephone = "service_provider_telephone";
    public final static String param_type_name = "type_name";

    // The length of a breadcrumb batch id
    public final static int breadcrumb_batch_id_length = 5;

    // The timeout of web service requests
    public static final int NETWORK_TIMEOUT_MILLI = 1000 * 60;

    // Alarm/notification
    public final static String NOTIFICAITON_TEXT_TEST_MYSOS = "Test the mySOS application today.";
    /**
     * NOTIFICATION_ACTION_EMERGENCY_TRACKING stores its own field name.
     * NOTIFICATION_ACTION_EMERGENCY_ACTIVATED stores only "EMERGENCY_ACTIVATED", without the
     * NOTIFICATION_ACTION_ prefix.
     */
    public final static String NOTIFICATION_ACTION_EMERGENCY_TRACKING = "NOTIFICATION_ACTION_EMERGENCY_TRACKING";
    public final static String NOTIFICATION_ACTION_EMERGENCY_ACTIVATED = "EMERGENCY_ACTIVATED";

    // Distance unit
    public final static String distance_measurement = "m";

    // Calendar format
    public final static String format_date_long = "yyyy-MM-dd HH:mm:ss";
    /**
     * The patterns use SimpleDateFormat letters: MM is month and mm is minute, HH is the hour from
     * 0 to 23, and SSS is milliseconds. The long form yields 19 characters, the short form 10 and
     * the very long form 23. ZZZ prints a sign and four digits, such as +0200.
     */
    public final static String format_date_short = "yyyy-MM-dd";
    public final static String format_date_very_long = "yyyy-MM-dd HH:mm:ss.SSS";
    public final static String format_date_timezone_offset = "ZZZ";

    // Emergency state flags
    public final static String flag_emergency_state = "emergency_state";
    /**
     * emergency_state refers to flag_emergency_state instead of repeating the literal, so both
     * always carry the same text. The pair of track-user fields below works the same way.
     */
    public final static String emergency_state = flag_emergency_state;
    public final static String flag_emergency_state_track_user = "flag_emergency_state_track_user";
    public final static String emergency_state_track_user = flag_emergency_state_track_user;
    /**
     * The four list keys use bare lowercase texts without a key_ prefix, while
     * key_supported_countries below keeps the prefix in its text.
     */
    public final static String key_sos_list = "sos_list";
    public final static String key_sos_default_list = "sos_default_list";
    public final static String key_fnm_list = "fnm_list";
    public final static String key_journey_list = "journey_list";
    public final static String notification_action_message = "message";
    public final static String key_supported_countries = "key_supported_countries";
    /**
     * default_country_code is a two-letter ISO 3166-1 code and holds the same "ZA" as
     * gps_current_country_default at the end of this class. The dialling code is stored as digits
     * only, with no leading plus sign.
     */
    public final static String default_country_code = "ZA";
    public final static String default_country_dialling_code = "27";
    public final static String intent_email_to = "";
    public final static String intent_email_cc = "";
    /**
     * The subject has one %s, so String.format needs at least one argument after it. Passing none
     * throws MissingFormatArgumentException.
     */
    public final static String intent_email_subject = "mySOS > Device Logs (%s)";
    /**
     * The body has four %s slots, filled in order: app version, device model, Android version and
     * export time. Fewer than four arguments throws at format time, and extra arguments are
     * ignored.
     */
    public final static String intent_email_email_text = "Hello,\n\nAttached to this email are the log files I have in my possession.\nI hope this is helpful.\n\nmySOS version: %s\nModel: %s\nAndroid: %s\nExported: %s\n\nKind regards.\n\n";
    /**
     * Journey and emergency tracker each get a separate pair of keys, one for a temporary crumb
     * list and one for a comms array. This keeps the journey and emergency entries apart.
     */
    public final static String key_journey_temp_crumb_list = "key_journey_temp_crumb_list";
    public final static String key_journey_comms_array = "key_journey_comms_array";
    public final static String key_emergency_tracker_temp_crumb_list = "key_emergency_tracker_temp_crumb_list";
    public final static String key_emergency_tracker_comms_array = "key_emergency_tracker_comms_array";
    /**
     * Both font paths are relative. Their file names differ in case, lowercase "gothic.ttf"
     * against "GOTHICB_1.ttf", and must match the stored files exactly wherever lookups are
     * case-sensitive.
     */
    public final static String app_font_normal = "fonts/gothic.ttf";
    public final static String app_font_normal_bold = "fonts/GOTHICB_1.ttf";
    /**
     * gps_current_country_default is a separate literal with the same "ZA" as
     * default_country_code. Changing one leaves the other as it was.
     */
    public final static String gps_current_country_default = "ZA";
}
