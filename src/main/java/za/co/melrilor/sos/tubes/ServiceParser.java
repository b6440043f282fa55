/*
 * Reads fields from server response maps and converts their loosely typed values. Static helpers
 * read the conventional keys, where success and flags mean true only when equal to 1. The
 * castObjectTo helpers accept either a boxed number or its string form, and saveLoginSession uses
 * one of them before storing the session through SharedPrefsManager. As a ServerResponseCallback,
 * parse only logs, and getJSONFlexible loads a URL's JSON into a map.
 */
package za.co.melrilor.sos.tubes;

import android.content.Context;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.SharedPrefsManager;

/**
 * This class parses json data obtained from calling the server's services.
 */
public class ServiceParser implements ServerCaller.ServerResponseCallback {
	
	private final String TAG = "ServiceParser";

	@Override
	public void parse(Context returnContext, String service, Map<String, Object> jsonMap) {
		Logger.d(TAG, "About to parse " + service + " response.");
	}

	/**
	 * A null map or a missing key gives false. The value must be a boxed Integer, otherwise the
	 * cast throws ClassCastException.
	 */
	public static boolean getSuccess(Map<String, Object> jsonResponse){
		int iSuccess = 0;
		if (jsonResponse != null && jsonResponse.containsKey("success")) {
			iSuccess = (Integer) jsonResponse.get("success");
		}
		return iSuccess == 1;
	}

	/**
	 * Unlike getSuccess, this does not accept a null map.
	 */
	public static boolean isFlagEnabled(Map<String, Object> jsonResponse, String flagName) throws Exception {
		int iEnabled = 0;
		if (jsonResponse.containsKey(flagName)) {
			iEnabled = (Integer) jsonResponse.get(flagName);
		}
		return iEnabled == 1;
	}

	/**
	 * Accepts an Integer or a numeric String, so "404" gives 404. A missing key reaches
	 * Integer.parseInt(null) and throws NumberFormatException.
	 */
	public static int getErrorCode(Map<String, Object> jsonResponse) throws Exception {
		return castObjectToInteger(jsonResponse.get("error_code"));
	}

	public static String getErrorMessage(Map<String, Object> jsonResponse) {
		if (jsonResponse == null) return "";
		if (!jsonResponse.containsKey("user_message"))
			return "";
		return (String) jsonResponse.get("user_message");
	}

	/**
	 * Requires validation_errors to be present as a list, and copies it into a new array.
	 */
	public static String[] getValidationErrors(Map<String, Object> jsonResponse) throws Exception {
		ArrayList<String> errors = (ArrayList<String>) jsonResponse.get("validation_errors");
		return errors.toArray(new String[errors.size()]);
	}

	public void saveLoginSession(Context returnContext, Map<String, Object> loginDetails) throws Exception {
		String accessToken = (String) loginDetails.get("access_token");
		// Going through castObjectToLong lets user_id arrive as Long, Integer or numeric text.
		long userId = castObjectToLong(loginDetails.get("user_id"));
		String registrationType = (String) loginDetails.get("registration_type");
		Logger.d(TAG, "Save login session details -> user_id=" + userId + " registration_type=" + registrationType);
		new SharedPrefsManager().setLoginSession(returnContext, accessToken, userId, registrationType);
		Logger.v(TAG, "Saved login session for user id " + String.valueOf(userId));
	}

	public static long castObjectToLong(Object object){
		if (object instanceof Long) return (Long) object;
		return (object instanceof Integer) ? ((Integer) object).longValue() : Long.parseLong((String) object);
	}

	public static int castObjectToInteger(Object object){
		return (object instanceof Integer) ? (Integer) object : Integer.parseInt((String) object);
	}

	/**
	 * Only Double, Integer and String are accepted; for example, a Long reaches the String cast
	 * and throws ClassCastException.
	 */
	public static Double castObjectToDouble(Object object){
		if (object instanceof Double) return (Double) object;
		return (object instanceof Integer) ? ((Integer) object).doubleValue() : Double.parseDouble((String)object);
	}

	/**
	 * Any Number is converted directly; other values are cast to String and parsed.
	 */
	public static float castObjectToFloat(Object object){
		return (object instanceof Number) ? ((Number) object).floatValue() : Float.parseFloat((String) object);
	}

	/**
	 * A new ObjectMapper is made on each call. The URL is opened and read on the calling thread,
	 * and a malformed url fails in the URL constructor.
	 */
	public Map<String, Object> getJSONFlexible(String url) throws JsonParseException, JsonMappingException, MalformedURLException, IOException {
	    ObjectMapper mapper = new ObjectMapper();
	    // read the JSON at the URL into a Map
	    return mapper.readValue(new URL(url), Map.class);
	}
}
