/*
 * Builds strings of a requested length by drawing each character uniformly at random, either from
 * letters and digits or from digits only.
 */
package za.co.melrilor.sos.tools;

/*
 * Generate random alphanumeric or numeric strings.
 */
public class RandomnessHelper {

    public final static String format_alphanumeric = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    public final static String format_numeric = "0123456789";

    public static String randomAlphaNumeric(int length) {
        StringBuilder randomString = new StringBuilder();
        while(length-- != 0) {
            // Math.random() lies in [0,1), so the index runs from 0 to 61; e.g. 0.5 gives 31,
            // which is 'F'.
            int character = (int)(Math.random()*format_alphanumeric.length());
            randomString.append(format_alphanumeric.charAt(character));
        }
        return randomString.toString();
    }

    public static String randomNumeric(int length) {
        StringBuilder randomString = new StringBuilder();
        while(length-- != 0) {
            int character = (int)(Math.random()*format_numeric.length());
            randomString.append(format_numeric.charAt(character));
        }
        return randomString.toString();
    }
    
}
