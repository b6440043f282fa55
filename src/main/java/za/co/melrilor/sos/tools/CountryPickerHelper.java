package za.co.melrilor.sos.tools;

import android.app.Activity;

import java.util.Locale;

import za.co.melrilor.sos.R;

public class CountryPickerHelper {

    private static String TAG = CountryPickerHelper.class.getSimpleName();

    /**
    Retrieves the dialling code from a given country ID Code
    @param context The context to use
    @param countryIDCode countryIDCode for the whole country e.g. TH (Thailand), ZA (South Africa)
    @return dialling code for given country e.g. 27, 60, 66
    */
    public static String getCountryZipCode(Activity context, String countryIDCode){

        String CountryZipCode = "";

        // Each entry is read as "diallingCode,countryId". An entry without a comma makes g[1]
        // throw ArrayIndexOutOfBoundsException.
        String[] rl = context.getResources().getStringArray(R.array.CountryCodes);

        // Search each loop of countries
        for (int i = 0; i < rl.length; i++) {

            String[] g = rl[i].split(",");

            // The first match wins. A null countryIDCode throws NullPointerException, and no match
            // returns "".
            if (g[1].trim().equals(countryIDCode.trim())) {
                CountryZipCode = g[0];
                break;
            }
        }
        Logger.d(TAG, "Phone number validation -> getCountryZipCode -> countryIDCode = " + countryIDCode + " countryDiallingCode = " + CountryZipCode);

        // The value is returned untrimmed, so any spaces around the code in the resource are kept.
        return CountryZipCode;
    }


    /**
    Retrieves the countryIDCode from a given country dialling code e.g. 27 for South Africa
    @param context The context to use
    @param countryDiallingCode countryDiallingCode for the whole country e.g. 27 (South Africa), 66 (Thailand)
    @return countryID code for given country e.g. TH (Thailand), ZA (South Africa)
    */
    public static String getCountryCodeFromDiallingCode(Activity context, String countryDiallingCode){

        String CountryID = "";

        String[] rl = context.getResources().getStringArray(R.array.CountryCodes);

        // Search each loop of countries
        for (int i = 0; i < rl.length; i++) {

            String[] g = rl[i].split(",");

            // The dialling code is compared on both sides after trimming. If several countries
            // share a code, the first entry listed is returned.
            if (g[0].trim().equals(countryDiallingCode.trim())) {
                CountryID = g[1];
                break;
            }
        }
        Logger.d(TAG, "Phone number validation -> getCountryCodeFromDiallingCode -> countryDiallingCode = " + countryDiallingCode + " countryID = " + CountryID);

        return CountryID;
    }


    public static String getCountryNameFromCountryCode(String CountryCode) { //CountryCode = Country Initials e.g TH,UK,ZA,US

        // An empty language makes getDisplayCountry depend only on the region. An unknown code
        // comes back as the code itself.
        Locale loc = new Locale("", CountryCode);
        return loc.getDisplayCountry();
    }

}
