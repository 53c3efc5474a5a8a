/*
 * Works out whether the device should be treated as inside the listed European countries for ad
 * consent, and reports both the answer and where it came from. checkLocation first builds an
 * offline fallback from the mobile network, then the SIM, then the default locale, keeping the
 * first source that yields a country. It then starts a GetJSONTask against VENDORS_URL, and a JSON
 * answer carrying the expected boolean overrides that fallback. The result reaches
 * ICheckLocationListener on the AsyncTask's background thread, not the UI thread.
 */
package com.talvoto.androidservices;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AdService {
    /**
     * The type codes say which source decided the answer, and the location codes give the answer
     * itself; LOCATION_UNKNOWN remains only when no local source produced a country and the
     * request also failed.
     */
    public static int LOCATION_TYPE_NONE = 0;
    public static int LOCATION_TYPE_INTERNET = 1;
    public static int LOCATION_TYPE_TELEPHONE = 2;
    public static int LOCATION_TYPE_LOCALE = 3;
    public static int LOCATION_UNKNOWN = 0;
    public static int LOCATION_EEA = 1;
    public static int LOCATION_NOT_EEA = 2;
    public static String VENDORS_URL = "https://adservice.google.com/getconfig/pubvendors";
    private Activity activity;

    public interface ICheckLocationListener {
        /**
         * Called once per checkLocation, from the task's worker thread.
         */
        public void onCompleted(int locationType, int location);
    }

    public AdService(Activity activity) {
        this.activity = activity;
    }

    /**
     * All three local lookups run and log, but only the first non-null country sets the fallback,
     * because each branch also requires the type to still be NONE. Example: network null, SIM
     * "DE", locale "US" gives TELEPHONE and EEA, and the locale is ignored.
     */
    public void checkLocation(ICheckLocationListener listener) {
        int fallbackLocationType = LOCATION_TYPE_NONE;
        int fallbackLocation = LOCATION_UNKNOWN;
        String country = getCountryFromTelephoneNetwork();
        if (fallbackLocationType == LOCATION_TYPE_NONE && country != null) {
            fallbackLocationType = LOCATION_TYPE_TELEPHONE;
            fallbackLocation = isEEACountry(country) ? LOCATION_EEA : LOCATION_NOT_EEA;
        }
        country = getCountryFromTelephoneSIM();
        if (fallbackLocationType == LOCATION_TYPE_NONE && country != null) {
            fallbackLocationType = LOCATION_TYPE_TELEPHONE;
            fallbackLocation = isEEACountry(country) ? LOCATION_EEA : LOCATION_NOT_EEA;
        }
        country = getCountryFromLocale();
        if (fallbackLocationType == LOCATION_TYPE_NONE && country != null) {
            fallbackLocationType = LOCATION_TYPE_LOCALE;
            fallbackLocation = isEEACountry(country) ? LOCATION_EEA : LOCATION_NOT_EEA;
        }

        Debug.Log("AdService.checkLocation fallbackLocationType: " + fallbackLocationType + ", fallbackLocation: " + fallbackLocation);

        String url = VENDORS_URL;
        // Both timeouts are in milliseconds; when either runs out the task reports null and the
        // fallback stands.
        int connectTimeout = 5000;
        int readTimeout = 3000;
        Debug.Log("AdService.checkLocation vendors url: " + url);
        final int finalLocationType = fallbackLocationType;
        final int finalLocation = fallbackLocation;
        new GetJSONTask(url, connectTimeout, readTimeout,
                new GetJSONTaskListener() {
                    @Override
                    public void onCompletedBackground(JSONObject json) {
                        // Only a parsed response with the boolean key replaces the fallback, so a
                        // missing key, a network error or a bad body all leave it intact.
                        int locationType = finalLocationType;
                        int location = finalLocation;
                        if (json != null) {
                            try {
                                boolean isRequestInEeaOrUnknown = json.getBoolean("is_request_in_eea_or_unknown");
                                locationType = LOCATION_TYPE_INTERNET;
                                // The server folds "unknown" into true, so an unknown request is
                                // reported as LOCATION_EEA with type INTERNET.
                                location = (isRequestInEeaOrUnknown ? LOCATION_EEA : LOCATION_NOT_EEA);
                            } catch (Exception e) {
                                Debug.Log("AdService.checkLocation json exception: " + e);
                            }
                        }
                        Debug.Log("AdService.checkLocation locationType: " + locationType + ", location: " + location);
                        // Runs off the UI thread, so a listener that touches views must post back
                        // to it.
                        listener.onCompleted(locationType, location);
                    }
                }).execute();

    }

    String getCountryFromTelephoneNetwork() {
        String country = CountryDetector.getNetworkBasedCountry(activity);
        Debug.Log("AdService.getCountryFromTelephoneNetwork country: " + country);
        return country;
    }

    String getCountryFromTelephoneSIM() {
        String country = CountryDetector.getSimBasedCountry(activity);
        Debug.Log("AdService.getCountryFromTelephoneSIM country: " + country);
        return country;
    }

    String getCountryFromLocale() {
        String country = CountryDetector.getLocaleCountry();
        Debug.Log("AdService.getCountryFromLocale country: " + country);
        return country;
    }

    /**
     * Expects a non-null code because toUpperCase is called on it; every caller checks for null
     * first. Matching ignores case, so "de" and "DE" both return true.
     */
    boolean isEEACountry(String country) {
        // "EL" and "UK" are the EU codes; "GR" and "GB" are the ISO codes the detector returns
        String[] countries = {"BE", "EL", "GR", "LT", "PT", "BG", "ES", "LU", "RO", "CZ", "FR", "HU", "SI", "DK", "HR", "MT", "SK", "DE",
                "IT", "NL", "FI", "EE", "CY", "AT", "SE", "IE", "LV", "PL", "UK", "CH", "NO", "IS", "LI", "GB"};
        List<String> countryList = Arrays.asList(countries);
        return countryList.contains(country.toUpperCase(Locale.ROOT));
    }

    interface GetJSONTaskListener {
        public void onCompletedBackground(JSONObject json);
    }

    /**
     * Performs a GET and hands the parsed JSON to its listener from doInBackground itself; nothing
     * is delivered through onPostExecute.
     */
    class GetJSONTask extends AsyncTask<Object, Void, Void> {
        String urlString;
        int connectTimeout;
        int readTimeout;
        GetJSONTaskListener listener;

        public GetJSONTask(String urlString, int connectTimeout, int readTimeout, GetJSONTaskListener listener) {
            this.urlString = urlString;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Object... args) {
            Debug.Log("AdService.GetJSONTask url: " + urlString + ", connectTimeout: " + connectTimeout + ", readTimeout: " + readTimeout);
            URL url = null;
            BufferedReader reader = null;
            StringBuilder stringBuilder;
            String json = null;
            try {
                // create the HttpURLConnection
                url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // just want to do an HTTP GET here
                connection.setRequestMethod("GET");

                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);

                // No request body: output on would turn this GET into a POST on Android.
                connection.setDoOutput(false);
                connection.connect();

                // read the output from the server, on the connection that has the timeouts
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                stringBuilder = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so a newline is appended back to keep the
                    // body's line breaks.
                    stringBuilder.append(line + "\n");
                }
                json = stringBuilder.toString();
                Debug.Log("AdService.GetJSONTask json: " + json);
            } catch (Exception e) {
                Debug.Log("AdService.GetJSONTask connection exception: " + e);
                // Any failure discards partial text, so the listener gets null rather than a
                // truncated body.
                json = null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // The answer is already decided; a failed close changes nothing.
                    }
                }
            }
            JSONObject obj = null;
            if (json != null) {
                try {
                    obj = new JSONObject(json);
                } catch (Exception e) {
                    Debug.Log("AdService.GetJSONTask json exception: " + e);
                }
            }
            // The listener is called even when obj is null, so checkLocation always gets its
            // callback.
            if (listener != null) {
                listener.onCompletedBackground(obj);
            }
            return null;
        }
    }
}
