/*
 * Tests whether two millisecond timestamps lie within an inclusive tolerance, e.g. 1000 and 1500
 * with tolerance 500 match.
 */
package za.co.melrilor.sos.tools;

public class TimeHelper {

    public static boolean isTimeSimilar(long timeInMillis1, long timeInMillis2, long toleranceInMillis) {
        return Math.abs(timeInMillis1-timeInMillis2) <= toleranceInMillis;
    }
}
