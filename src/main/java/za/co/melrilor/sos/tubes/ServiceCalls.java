/*
 * Builds the request for each server service and hands it to ServerHelper. Each method fixes a
 * service name and copies its arguments into a fresh HashMap under the server's key names. It then
 * passes that map and the caller's callback to one of three ServerHelper methods: postCompat,
 * postCompatArray (used only for the auto-activators data), or postCompatWithProgress, which also
 * takes a FragmentManager. The class holds no state, and every method returns void, so results
 * come back only through the callback.
 */
package za.co.melrilor.sos.tubes;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;

import za.co.melrilor.sos.tools.DebugHelper;

/**
 * This class calls the server's service methods.
 */
public class ServiceCalls {

	/**
	 * Sends an empty parameter map, so the service name alone tells the server what is wanted.
	 */
	public static void getDynamicButtons(Context returnContext, ServerCaller.ServerResponseCallback callback){
		String service = "get_dynamic_buttons";
		ServerHelper.postCompat(returnContext, service, new HashMap<String, Object>(), callback);
	}

	/**
	 * The only parameter is the device model string, read from DebugHelper.getDeviceName at the
	 * time of the call.
	 */
	public static void checkSyncVersion(Context returnContext, ServerCaller.ServerResponseCallback callback){
		String service = "check_sync_version";
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("device_model", DebugHelper.getDeviceName());
		ServerHelper.postCompat(returnContext, service, requestParams, callback);
	}

	public static void getSyncData(Context returnContext, ServerCaller.ServerResponseCallback callback){
		String service = "get_sync_data";
		ServerHelper.postCompat(returnContext, service, new HashMap<String, Object>(), callback);
	}

	/**
	 * Calls the sync_auto_activators_version service with no parameters; its data counterpart is
	 * getServiceProvidersData below.
	 */
	public static void checkServiceProvidersVersion(Context returnContext, ServerCaller.ServerResponseCallback callback){
		String service = "sync_auto_activators_version";
		ServerHelper.postCompat(returnContext, service, new HashMap<String, Object>(), callback);
	}

	/**
	 * This is the only method here that uses postCompatArray, so the caller must supply a
	 * ServerArrayResponseCallback rather than the map-based ServerResponseCallback.
	 */
	public static void getServiceProvidersData(Context returnContext, ServerCaller.ServerArrayResponseCallback callback){
		String service = "sync_auto_activators_data";
		ServerHelper.postCompatArray(returnContext, service, new HashMap<String, Object>(), callback);
	}

	/**
	 * Unlike the other underscore names, this service path contains a slash. The country goes
	 * under the key "entity", so serviceTypeId 3 with "ZA" builds {service_type_id=3,
	 * entity="ZA"}.
	 */
	public static void getSosServiceProviders(Context returnContext, int serviceTypeId, String country, ServerCaller.ServerResponseCallback callback){
		String service = "emergency/providers";
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("service_type_id", serviceTypeId);
		requestParams.put("entity", country);
		ServerHelper.postCompat(returnContext, service, requestParams, callback);
	}

	/**
	 * Latitude and longitude are sent as text, so -33.9249 becomes "-33.9249". fnm_type_id, offset
	 * and count stay boxed Integers.
	 */
	public static void getFnmServiceProviders(Context returnContext, double latitude, double longitude, int fnmType, int offset, int count, ServerCaller.ServerResponseCallback callback){
		String service = "get_fnm_service_providers";
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("lat", String.valueOf(latitude));
		requestParams.put("lon", String.valueOf(longitude));
		requestParams.put("fnm_type_id", fnmType);
		requestParams.put("offset", offset);
		requestParams.put("count", count);
		ServerHelper.postCompat(returnContext, service, requestParams, callback);
	}

	/**
	 * Builds the same map as getFnmServiceProviders and differs only in posting through
	 * postCompatWithProgress. Note that ServerHelper takes the context first and the
	 * FragmentManager second, the reverse of this method's parameter order.
	 */
	public static void getFnmServiceProvidersWithProgress(FragmentManager fragmentManager, Context returnContext, double latitude, double longitude, int fnmType, int offset, int count, ServerCaller.ServerResponseCallback callback){
		String service = "get_fnm_service_providers";
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("lat", String.valueOf(latitude));
		requestParams.put("lon", String.valueOf(longitude));
		requestParams.put("fnm_type_id", fnmType);
		requestParams.put("offset", offset);
		requestParams.put("count", count);
		ServerHelper.postCompatWithProgress(returnContext, fragmentManager, service, requestParams, callback);
	}

	/**
	 * Uses the same keys as getFnmServiceProvidersWithProgress plus search_string.
	 * searchFnmServiceProviders below sends an identical map without the FragmentManager, so any
	 * key change must be made in both.
	 */
	public static void searchFnmServiceProvidersWithProgress(FragmentManager fragmentManager, Context returnContext, double latitude, double longitude, int fnmType, int offset, int count, String searchString, ServerCaller.ServerResponseCallback callback){
		String service = "search_fnm_service_providers";
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("lat", String.valueOf(latitude));
		requestParams.put("lon", String.valueOf(longitude));
		requestParams.put("fnm_type_id", fnmType);
		requestParams.put("offset", offset);
		requestParams.put("count", count);
		requestParams.put("search_string", searchString);
		ServerHelper.postCompatWithProgress(returnContext, fragmentManager, service, requestParams, callback);
	}

	/**
	 * Selects providers by dynamic_button_id instead of fnm_type_id. Otherwise it matches
	 * searchFnmServiceProvidersWithProgress, and searchFnmDynamicServiceProviders is its twin
	 * without progress.
	 */
	public static void searchFnmDynamicServiceProvidersWithProgress(FragmentManager fragmentManager, Context returnContext, double latitude, double longitude, int fnmDynamicButtonId, int offset, int count, String searchString, ServerCaller.ServerResponseCallback callback){
		String service = "search_fnm_dynamic_service_providers";
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("lat", String.valueOf(latitude));
		requestParams.put("lon", String.valueOf(longitude));
		requestParams.put("dynamic_button_id", fnmDynamicButtonId);
		requestParams.put("offset", offset);
		requestParams.put("count", count);
		requestParams.put("search_string", searchString);
		ServerHelper.postCompatWithProgress(returnContext, fragmentManager, service, requestParams, callback);
	}

	/**
	 * Posts the same search map as searchFnmServiceProvidersWithProgress through plain postCompat.
	 */
	public static void searchFnmServiceProviders(Context returnContext, double latitude, double longitude, int fnmType, int offset, int count, String searchString, ServerCaller.ServerResponseCallback callback){
		String service = "search_fnm_service_providers";
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("lat", String.valueOf(latitude));
		requestParams.put("lon", String.valueOf(longitude));
		requestParams.put("fnm_type_id", fnmType);
		requestParams.put("offset", offset);
		requestParams.put("count", count);
		requestParams.put("search_string", searchString);
		ServerHelper.postCompat(returnContext, service, requestParams, callback);
	}

	/**
	 * Posts the same dynamic-button search map as searchFnmDynamicServiceProvidersWithProgress
	 * through plain postCompat.
	 */
	public static void searchFnmDynamicServiceProviders(Context returnContext, double latitude, double longitude, int fnmDynamicButtonId, int offset, int count, String searchString, ServerCaller.ServerResponseCallback callback){
		String service = "search_fnm_dynamic_service_providers";
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("lat", String.valueOf(latitude));
		requestParams.put("lon", String.valueOf(longitude));
		requestParams.put("dynamic_button_id", fnmDynamicButtonId);
		requestParams.put("offset", offset);
		requestParams.put("count", count);
		requestParams.put("search_string", searchString);
		ServerHelper.postCompat(returnContext, service, requestParams, callback);
	}

	/**
	 * Lists providers for a dynamic button without a search string. This class has only the
	 * progress variant of this service.
	 */
	public static void getFnmDynamicButtonServiceProvidersWithProgress(FragmentManager fragmentManager, Context returnContext, double latitude, double longitude, int dynamicButtonId, int offset, int count, ServerCaller.ServerResponseCallback callback){
		String service = "get_fnm_dynamic_button_service_providers";
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("lat", String.valueOf(latitude));
		requestParams.put("lon", String.valueOf(longitude));
		requestParams.put("dynamic_button_id", dynamicButtonId);
		requestParams.put("offset", offset);
		requestParams.put("count", count);
		ServerHelper.postCompatWithProgress(returnContext, fragmentManager, service, requestParams, callback);
	}

	/**
	 * Sends only the given country code, under current_country.
	 */
	public static void setUserCurrentCountry(Context returnContext, String locationCountryCode, ServerCaller.ServerResponseCallback callback) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("current_country", locationCountryCode);
		String service = "set_user_current_country";
		ServerHelper.postCompat(returnContext, service, requestParams, callback);
	}

	/**
	 * The options, relationship-type and user-detail fetches below all send an empty map through
	 * the progress path.
	 */
	public static void getUserDetailsOptionsWithProgress(FragmentManager fragmentManager, Context returnContext, ServerCaller.ServerResponseCallback callback) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		String service = "get_user_details_options";
		ServerHelper.postCompatWithProgress(returnContext, fragmentManager, service, requestParams, callback);
	}

	public static void getRelationshipTypesWithProgress(FragmentManager fragmentManager, Context returnContext, ServerCaller.ServerResponseCallback callback) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		String service = "get_relationship_types";
		ServerHelper.postCompatWithProgress(returnContext, fragmentManager, service, requestParams, callback);
	}

	public static void getUserDetailsWithProgress(FragmentManager fragmentManager, Context returnContext, ServerCaller.ServerResponseCallback callback){
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		String service = "get_user_details";
		ServerHelper.postCompatWithProgress(returnContext, fragmentManager, service, requestParams, callback);
	}

	/**
	 * Packs eight values under snake_case keys. The policies list of maps is nested as a single
	 * value. HashMap accepts null values, so a null argument is stored under its key rather than
	 * left out.
	 */
	public static void updateUserDetailsWithProgress(FragmentManager fragmentManager, Context returnContext, String first_name, String last_name,
													 String email, String rsa_id, String mobile_number, ArrayList<HashMap<String, Object>> policies,
													 String home_country, String current_country, ServerCaller.ServerResponseCallback callback) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("first_name", first_name);
		requestParams.put("last_name", last_name);
		requestParams.put("email", email);
		requestParams.put("rsa_id", rsa_id);
		requestParams.put("mobile_number", mobile_number);
		requestParams.put("policies", policies);
		requestParams.put("home_country", home_country);
		requestParams.put("current_country", current_country);
		String service = "update_user_details";
		ServerHelper.postCompatWithProgress(returnContext, fragmentManager, service, requestParams, callback);
	}

	/**
	 * Requests the same service as getEmergencyContacts below, but through the progress path.
	 */
	public static void getEmergencyContactsWithProgress(FragmentManager fragmentManager, Context returnContext, ServerCaller.ServerResponseCallback callback) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		String service = "get_emergency_contacts";
		ServerHelper.postCompatWithProgress(returnContext, fragmentManager, service, requestParams, callback);
	}

	public static void getEmergencyContacts(Context returnContext, ServerCaller.ServerResponseCallback callback){
		String service = "get_emergency_contacts";
		ServerHelper.postCompat(returnContext, service, new HashMap<String, Object>(), callback);
	}

	/**
	 * The caller's whole map is nested under the single key emergency_contacts. The map reference
	 * itself is stored, so changes the caller makes before the post runs would be included.
	 */
	public static void addEmergencyContactsWithProgress(FragmentManager fragmentManager, Context returnContext, HashMap<String, Object> emergencyContacts, ServerCaller.ServerResponseCallback callback) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		String service = "add_emergency_contacts";
		requestParams.put("emergency_contacts", emergencyContacts);
		ServerHelper.postCompatWithProgress(returnContext, fragmentManager, service, requestParams, callback);
	}

	/**
	 * contact_id picks the contact to change. The other five values replace its fields, with
	 * relationship_type_id sent as an Integer.
	 */
	public static void updateEmergencyContactWithProgress(FragmentManager fragmentManager, Context returnContext, int contact_id,
														  String first_name, String last_name, String email, String mobile_number,
														  int relationship_type_id, ServerCaller.ServerResponseCallback callback) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("contact_id", contact_id);
		requestParams.put("first_name", first_name);
		requestParams.put("last_name", last_name);
		requestParams.put("email", email);
		requestParams.put("mobile_number", mobile_number);
		requestParams.put("relationship_type_id", relationship_type_id);
		String service = "update_emergency_contact";
		ServerHelper.postCompatWithProgress(returnContext, fragmentManager, service, requestParams, callback);
	}

	/**
	 * Sends only contact_id.
	 */
	public static void deleteEmergencyContactWithProgress(FragmentManager fragmentManager, Context returnContext, int contact_id, ServerCaller.ServerResponseCallback callback) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("contact_id", contact_id);
		String service = "delete_emergency_contact";
		ServerHelper.postCompatWithProgress(returnContext, fragmentManager, service, requestParams, callback);
	}

	/**
	 * Several keys differ from the parameter names: serviceTypeId becomes sos_service_type,
	 * sourceCode becomes event_source, autoActivatorProviderId becomes sos_service_provider and
	 * errorList becomes background_service_errors. It takes no FragmentManager, so it can be
	 * called without a UI.
	 */
	public static void activateSosEmergencyInBackground(Context returnContext, int serviceTypeId, String eventType, String sourceCode, String entity, int autoActivatorProviderId, String errorList, ServerCaller.ServerResponseCallback callback) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("sos_service_type", serviceTypeId);
		requestParams.put("event_type", eventType);
		requestParams.put("event_source", sourceCode);
		requestParams.put("entity", entity);
		requestParams.put("sos_service_provider", autoActivatorProviderId);
		requestParams.put("background_service_errors", errorList);
		String service = "activate_sos_emergency";
		ServerHelper.postCompat(returnContext, service, requestParams, callback);
	}

	/**
	 * Only the coordinates go into the map, as text like the other location calls.
	 */
	public static void testSosEmergency(Context returnContext, double lat, double lon, String countryCode,ServerCaller.ServerResponseCallback callback ) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("lat", String.valueOf(lat));
		requestParams.put("lon", String.valueOf(lon));
		String service = "test_sos_emergency";
		ServerHelper.postCompat(returnContext, service, requestParams, callback);
	}

	/**
	 * emergencyId identifies the emergency, and the user's text goes under resolution_description.
	 */
	public static void clearEmergency(Context returnContext, int emergencyId, String userResolution, ServerCaller.ServerResponseCallback callback) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("emergency_id", emergencyId);
		requestParams.put("resolution_description", userResolution);
		String service = "clear_emergency";
		ServerHelper.postCompat(returnContext, service, requestParams, callback);
	}

	/**
	 * Uses the keys latitude and longitude, not lat and lon, and sends them as text. Speed stays a
	 * boxed Double, and course and accuracy stay boxed Floats. The battery level is read from the
	 * same context at call time, so it reflects the moment the journey starts.
	 */
	public static void startJourney(Context returnContext, String plannedDuration, int journeyTypeId, double lat, double lon, double speed, float course, float accuracy, String locationTime, String batchCode, String errorList, ServerCaller.ServerResponseCallback callback) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("planned_duration", plannedDuration);
		requestParams.put("journey_type_id", journeyTypeId);
		requestParams.put("latitude", String.valueOf(lat));
		requestParams.put("longitude", String.valueOf(lon));
		requestParams.put("speed", speed);
		requestParams.put("course", course);
		requestParams.put("accuracy", accuracy);
		requestParams.put("location_time", locationTime);
		requestParams.put("batch_code", batchCode);
		requestParams.put("battery", DebugHelper.getBatteryPercentCharged(returnContext));
		requestParams.put("background_service_errors", errorList);
		String service = "start_journey";
		ServerHelper.postCompat(returnContext, service, requestParams, callback);
	}

	public static void endJourney(Context returnContext, int journeyId, ServerCaller.ServerResponseCallback callback) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("journey_id", journeyId);
		String service = "end_journey";
		ServerHelper.postCompat(returnContext, service, requestParams, callback);
	}

	/**
	 * forceOverdue is stored as a boxed Boolean, the only boolean parameter in this class.
	 */
	public static void checkJourneyEmergencyStatus(Context returnContext, int journeyId, boolean forceOverdue, ServerCaller.ServerResponseCallback callback) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("journey_id", journeyId);
		requestParams.put("force_overdue", forceOverdue);
		String service = "check_journey_emergency_status";
		ServerHelper.postCompat(returnContext, service, requestParams, callback);
	}

	/**
	 * The service name is also put into the map under the key "SERVICE", so the request carries it
	 * both as the service and as a parameter.
	 */
	public static void getAppVersion(Context returnContext, ServerCaller.ServerResponseCallback callback) {
		final String SERVICE = "get_app_version";
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("SERVICE", SERVICE);
		ServerHelper.postCompat(returnContext, SERVICE, requestParams, callback);
	}
}
