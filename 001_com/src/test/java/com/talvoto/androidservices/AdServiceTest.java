/*
 * Checks how AdService decides whether the phone is in the EEA. The fallback comes from telephony
 * or the default locale, and an HTTP answer from AdService.VENDORS_URL replaces it when the answer
 * holds the key and arrives in time. Each test sets up the phone, points the URL at a loopback
 * server or a closed port, and compares the single onCompleted record.
 */
package com.talvoto.androidservices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import stubs.AdConfigServer;

public class AdServiceTest extends ServicesTestCase
{
    /**
     * Both are process-wide statics, so restore puts them back for the tests that follow.
     */
    final Locale savedLocale = Locale.getDefault();
    final String savedUrl = AdService.VENDORS_URL;

    /**
     * Binds a free loopback port, keeps its number and closes it, so by default the URL leads
     * where nothing listens and only the fallback answer can come.
     */
    @Before
    public void nothingListens() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AdService.VENDORS_URL = "http://localhost:" + socket.getLocalPort() + "/getconfig/pubvendors";
        }
    }

    @After
    public void restore()
    {
        Locale.setDefault(savedLocale);
        AdService.VENDORS_URL = savedUrl;
    }

    /**
     * Sets the phone type, the network and SIM countries and the default locale, runs one
     * checkLocation and returns the first recorded callback; if none comes within awaitCall's 20
     * seconds, calls.get(0) throws.
     */
    String check(int phoneType, String network, String sim, Locale locale) throws Exception
    {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(phoneType);
        shadowOf(telephony).setNetworkCountryIso(network);
        shadowOf(telephony).setSimCountryIso(sim);
        Locale.setDefault(locale);
        calls.clear();
        new AdService(activity).checkLocation(this);
        awaitCall();
        return calls.get(0);
    }

    /** Starts a loopback server with this handler and points AdService at it. */
    static HttpServer serve(HttpHandler handler) throws Exception
    {
        // Port 0 lets the system pick a free port, which getAddress reads back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context on / answers every path, so the URL's path does not matter.
        server.createContext("/", handler);
        server.start();
        AdService.VENDORS_URL = "http://localhost:" + server.getAddress().getPort() + "/";
        return server;
    }

    static String location(int type, int location)
    {
        return "location " + type + " " + location;
    }

    @Test
    public void fallbackTakesNetworkOnGsmOnlyThenSimThenLocale() throws Exception
    {
        // On GSM the network country wins: de gives EEA even though the SIM says us and the locale
        // is US.
        assertEquals(location(AdService.LOCATION_TYPE_TELEPHONE, AdService.LOCATION_EEA),
                check(TelephonyManager.PHONE_TYPE_GSM, "de", "us", Locale.US));
        // On CDMA the network country de is passed over, and the SIM's us gives not-EEA even
        // though the locale is France.
        assertEquals(location(AdService.LOCATION_TYPE_TELEPHONE, AdService.LOCATION_NOT_EEA),
                check(TelephonyManager.PHONE_TYPE_CDMA, "de", "us", Locale.FRANCE));
        // With no network or SIM country, the locale el-GR is used and gives EEA.
        assertEquals(location(AdService.LOCATION_TYPE_LOCALE, AdService.LOCATION_EEA),
                check(TelephonyManager.PHONE_TYPE_GSM, "", "", new Locale("el", "gr")));
        // A locale with no country still gives "", which counts as a country outside the EEA.
        assertEquals(location(AdService.LOCATION_TYPE_LOCALE, AdService.LOCATION_NOT_EEA),
                check(TelephonyManager.PHONE_TYPE_NONE, "", "", Locale.ROOT));
    }

    @Test
    public void serviceAnswerOverridesFallbackAndAMissingKeyKeepsIt() throws Exception
    {
        try (AdConfigServer server = new AdConfigServer(false)) {
            AdService.VENDORS_URL = server.url();
            // The answer from AdConfigServer(false) gives not-EEA from the internet, overriding
            // the network's de.
            assertEquals(location(AdService.LOCATION_TYPE_INTERNET, AdService.LOCATION_NOT_EEA),
                    check(TelephonyManager.PHONE_TYPE_GSM, "de", "", Locale.US));
        }
        // A 200 answer of {} lacks the key, so the telephone answer from de stays.
        HttpServer noKey = serve(exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        try {
            assertEquals(location(AdService.LOCATION_TYPE_TELEPHONE, AdService.LOCATION_EEA),
                    check(TelephonyManager.PHONE_TYPE_GSM, "de", "", Locale.US));
        } finally {
            noKey.stop(0);
        }
    }

    @Test
    public void aServiceThatStallsInTheBodyKeepsTheFallbackAfterTheReadTimeout() throws Exception
    {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer stalling = serve(exchange -> {
            // Declares 40 bytes but sends 31 and then blocks, so the reading side must give up on
            // its read timeout, and that timeout has to end within awaitCall's wait.
            exchange.sendResponseHeaders(200, 40);
            exchange.getResponseBody().write("{\"is_request_in_eea_or_unknown\"".getBytes());
            exchange.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        try {
            assertEquals(location(AdService.LOCATION_TYPE_TELEPHONE, AdService.LOCATION_EEA),
                    check(TelephonyManager.PHONE_TYPE_GSM, "de", "", Locale.US));
        } finally {
            // Frees the blocked handler thread before the server stops.
            release.countDown();
            stalling.stop(0);
        }
    }
}
