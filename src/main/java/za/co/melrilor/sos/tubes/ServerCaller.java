/*
 * Turns a parameter map into a JSON string with Jackson and declares the two callback shapes for
 * parsed server responses. One callback receives a single map and the other a list of maps, both
 * along with the context and service URL.
 */
package za.co.melrilor.sos.tubes;

import android.content.Context;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import za.co.melrilor.sos.tools.Logger;

/**
 * JSON serialisation of request params and callbacks for parsed server responses.
 */
public class ServerCaller {

    public ServerCaller() {
        super();
    }

    /**
     * A new ObjectMapper is built per call. Any serialisation failure is logged and returns ""
     * instead of throwing, so callers must treat an empty string as failure. For example,
     * {journey_id=5} gives {"journey_id":5}.
     */
    public static String toJSON(HashMap<String, Object> params) {
        ObjectMapper mapper = new ObjectMapper();
        String jsonString = "";
        try {
            jsonString = mapper.writeValueAsString(params);
        } catch (JsonGenerationException e) {
            Logger.e("toJSON", "JsonGenerationException: " + e.getMessage());
        } catch (JsonMappingException e) {
            Logger.e("toJSON", "JsonMappingException: " + e.getMessage());
        } catch (IOException e) {
            Logger.e("toJSON", "IOException: " + e.getMessage());
        }
        return jsonString;
    }

    public interface ServerResponseCallback {
        /**
         * data can be null, because ServerHelper passes null when parsing fails or the request
         * errors.
         */
        void parse(Context context, String serviceURL, Map<String, Object> data);
    }

    public interface ServerArrayResponseCallback {
        /**
         * As with the map callback, data is null on a parse failure or request error.
         */
        void parse(Context context, String serviceURL, ArrayList<Map<String, Object>> data);
    }
}
