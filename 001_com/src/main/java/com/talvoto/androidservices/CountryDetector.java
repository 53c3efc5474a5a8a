/*
 * Reads an uppercase country code from the mobile network, the SIM or the default locale. The
 * telephony lookups return null when their source has no code, while the locale lookup can return
 * an empty string.
 */
package com.talvoto.androidservices;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class CountryDetector {
    static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getNetworkBasedCountry(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        // Only GSM phones are queried; any other phone type returns null without reading the
        // network country.
        if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM) {
            return null;
        }
        String networkCountry = tm.getNetworkCountryIso();
        return !TextUtils.isEmpty(networkCountry) ? networkCountry.toUpperCase(Locale.ROOT) : null;
    }

    public static String getSimBasedCountry(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        String simCountry = tm.getSimCountryIso();
        return !TextUtils.isEmpty(simCountry) ? simCountry.toUpperCase(Locale.ROOT) : null;
    }

    public static String getLocaleCountry() {
        Locale locale = Locale.getDefault();
        return locale != null ? locale.getCountry().toUpperCase() : null;
    }
}
