/*
 * Turns a Location into display text in one of three coordinate styles, chosen by a format name
 * matched without regard to case. Decimal degrees are cut with BigDecimal; the two minute-based
 * styles start from Location.convert, strip its minus sign, and add a hemisphere letter with
 * degree, minute and second marks. A failure inside is logged and the method returns what has been
 * built so far, usually "".
 */
package za.co.melrilor.sos.tools;

import android.content.Context;
import android.location.Location;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class GPSStringFormatter {

    private static SharedPrefsManager prefsMan = new SharedPrefsManager();
    static String TAG = "GPSStringFormatter";

    /**
     * Takes a raw location object and returns it as a string in the preferred format:
     * Decimal degrees, Degrees decimal minutes or Degrees, minutes, seconds.
     */
    public static String changeUserGPSPreferredFormat(Context context, String sGPSFormat, Location mylocation){

        // Returned as "" when the format name matches none of the three styles; a null format or
        // location throws inside the try and also gives "".
        String currentLatitude = "";
        try {
            if (sGPSFormat.equalsIgnoreCase("Decimal degrees")) {
                Logger.d(TAG, "GPS format selected -> decimal degrees");
                // Cuts each value to five decimals after the point, e.g. -33.9248685 gives
                // -33.92486; a value with fewer decimals is padded with zeros.
                currentLatitude = BigDecimal.valueOf(mylocation.getLatitude()).setScale(5, RoundingMode.DOWN).toPlainString().concat(" ")
                        .concat(BigDecimal.valueOf(mylocation.getLongitude()).setScale(5, RoundingMode.DOWN).toPlainString());
            } else if (sGPSFormat.equalsIgnoreCase("Degrees decimal minutes")) {
                Logger.d(TAG, "GPS format selected -> degrees decimal minutes");
                String latds = "";
                String lands = "";
                String latHemisphere = "X";
                String lanHemisphere = "X";

                try {
                    // Location.convert gives degrees and decimal minutes separated by a colon,
                    // with a leading minus for negative values, and throws
                    // IllegalArgumentException outside -180 to 180; a failed conversion leaves the
                    // string empty, which the check below turns into "Could not convert.".
                    latds = Location.convert(mylocation.getLatitude(), Location.FORMAT_MINUTES);
                }catch (IllegalArgumentException e){
                    Logger.e(TAG, "Could not convert latitude location.", e);
                }

                try{
                    lands = Location.convert(mylocation.getLongitude(), Location.FORMAT_MINUTES);
                }catch (IllegalArgumentException e){
                    Logger.e(TAG, "Could not convert longitude location.", e);
                }

                if(latds.equalsIgnoreCase("") || lands.equalsIgnoreCase("")) return "Could not convert.";

                int letter;
                //	Determine whether the latitude is north or south, update 'letter' accordingly.
                if (mylocation.getLatitude() > 0){
                    letter = (int) 'N';
                    latHemisphere = Character.toString((char) letter);
                }else{
                    letter = (int) 'S';
                    latHemisphere = Character.toString((char) letter);
                }
                int index1 = latds.indexOf(":");

                // Drops the minus sign, since the hemisphere letter carries it, and turns the
                // colon into a degree mark; for example -33.9248685 converts to "-33:55.49211" and
                // ends as "S 33° 55.49211".
                latds = latds.substring((latds.startsWith("-")?1:0), index1)+"° "+latds.substring(index1+1);
                currentLatitude = latHemisphere + " " + latds;


                //	Determine whether the longitude is east or west, update 'letter' accordingly.
                if (mylocation.getLongitude() > 0){
                    letter = (int) 'E';
                    lanHemisphere = Character.toString((char) letter);
                }else{
                    letter = (int) 'W';
                    lanHemisphere = Character.toString((char) letter);
                }

                int index2 = lands.indexOf(":");

                lands = lands.substring((lands.startsWith("-")?1:0), index2)+"° "+lands.substring(index2+1);

                // This style joins latitude and longitude with a comma, while the decimal-degree
                // style uses a single space.
                currentLatitude = currentLatitude.concat(", ");
                currentLatitude = currentLatitude.concat(lanHemisphere + " " + lands);
            } else if (sGPSFormat.equalsIgnoreCase("Degrees, minutes, seconds")) {
                Logger.d(TAG, "GPS format selected -> degrees minutes seconds");


                String latds = "";
                String lands = "";
                String latHemisphere = "X";
                String lanHemisphere = "X";

                try {
                    latds = Location.convert(mylocation.getLatitude(), Location.FORMAT_SECONDS);
                }catch (IllegalArgumentException e){
                    Logger.e(TAG, "Could not convert latitude location.", e);
                }

                try{
                    lands = Location.convert(mylocation.getLongitude(), Location.FORMAT_SECONDS);
                }catch (IllegalArgumentException e){
                    Logger.e(TAG, "Could not convert longitude location.", e);
                }

                if(latds.equalsIgnoreCase("") || lands.equalsIgnoreCase("")) return "Could not convert.";

                int letter;
                //	Determine whether the latitude is north or south, update 'letter' accordingly.
                if (mylocation.getLatitude() > 0){
                    letter = (int) 'N';
                    latHemisphere = Character.toString((char) letter);
                }else{
                    letter = (int) 'S';
                    latHemisphere = Character.toString((char) letter);
                }
                // FORMAT_SECONDS output has two colons, degrees:minutes:seconds, so the second
                // search starts just past the first.
                int index1 = latds.indexOf(":");
                int index2 = latds.indexOf(":", index1 + 1);


                // For example -33.9248685 converts to "-33:55:29.5266" and ends as S 33° 55'
                // 29.5266 followed by a double quote mark.
                latds = latds.substring((latds.startsWith("-")?1:0), index1) + "° " + latds.substring(index1 + 1, index2) + "' " + latds.substring(index2 + 1) + "\"";
                currentLatitude = latHemisphere + " " + latds;

                //	Determine whether the longitude is east or west, update 'letter' accordingly.
                if (mylocation.getLongitude() > 0){
                    letter = (int) 'E';
                    lanHemisphere = Character.toString((char) letter);
                }else{
                    letter = (int) 'W';
                    lanHemisphere = Character.toString((char) letter);
                }

                int index3 = lands.indexOf(":");
                int index4 = lands.indexOf(":", index3 + 1);

                // Same reshaping as the latitude, with the minus sign dropped and E or W already
                // chosen from the sign.
                lands = lands.substring((lands.startsWith("-")?1:0), index3) + "° " + lands.substring(index3 + 1, index4) + "' " + lands.substring(index4 + 1) + "\"";

                currentLatitude = currentLatitude.concat(", ");
                currentLatitude = currentLatitude.concat(lanHemisphere + " " + lands);
            }
        } catch (Exception e) {
            Logger.e(TAG,"Could not format GPS string to preferred format.", e);
        }

        return currentLatitude;
    }


}
