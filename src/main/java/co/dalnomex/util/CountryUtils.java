package co.dalnomex.util;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Country names from ISO 3166 country codes.
 */
public class CountryUtils {

    /**
     * The country's name in the device language, e.g. "us" gives "United States"; "" for no code.
     */
    public static String countryName(String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        return new Locale("", code.toUpperCase(Locale.US)).getDisplayCountry();
    }
}
