package za.co.melrilor.sos.tools;

import org.apache.commons.lang3.StringUtils;

public class StringHelper {

    /**
     * Upper-cases the first letter only, so "samsung" gives "Samsung". Null and "" come back
     * unchanged.
     */
    public static String capitalize(String text) {
        // Only the first character changes, so "sAMSUNG" gives "SAMSUNG".
        return StringUtils.capitalize(text);
    }
}
