/*
 * Drives the GoogleGeoLocation plugin through Page against the Play services stubs, which hand
 * location work to Robolectric's shadow LocationManager. Tests turn Play services on or off by
 * installing or removing its package in the shadow package manager. They feed fixes with
 * simulateLocation after advancing the main looper. They read either a call's result or the
 * _onchange statements the plugin pushes to the page. The first test shows a fresh start has no
 * Play services package, so isAvailable answers 0 until one is installed.
 */
package com.drarinor.cordova.plugin.googlegeolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationRequest;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import city.shortcut.app.Page;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GoogleGeoLocationTest {

    private static final String PLAY_SERVICES = "com.google.android.gms";
    private static final String ONCHANGE = "Jcordova.plugins.google.geolocation._onchange(";

    private final Page page = new Page(Page.launchIntent());
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));

    private void setPlayServicesInstalled(boolean installed) {
        if (installed) {
            PackageInfo playServices = new PackageInfo();
            playServices.packageName = PLAY_SERVICES;
            shadowOf(context.getPackageManager()).installPackage(playServices);
        } else {
            shadowOf(context.getPackageManager()).removePackage(PLAY_SERVICES);
        }
    }

    /** A fix from the device, after the provider's interval has passed since the last one. */
    private void fix(String provider, double latitude, long interval) {
        // idleFor runs due tasks and moves SystemClock forward by the interval, so this fix's
        // elapsed-realtime stamp comes later than the previous fix's by at least that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval));
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(fix);
    }

    /** The request that the provider gets once the plugin has connected. */
    private LocationRequest request(String provider) throws Exception {
        // Null until the plugin has registered with the provider; the stub answers connect in a
        // posted task, so await idles the looper until that has run.
        return page.await(() -> locationManager.getLocationRequests(provider).stream().findFirst().orElse(null));
    }

    private String onchange(String part) throws Exception {
        // Gives null when no matching _onchange statement arrives within await's two seconds.
        return page.message(m -> m.startsWith(ONCHANGE) && m.contains(part));
    }

    @Test
    public void isAvailableTellsWhetherPlayServicesIsOnTheDevice() throws Exception {
        // isAvailable answers with a number payload: n0 without the package, n1 once it is
        // installed.
        assertEquals("S01 n0", page.result(page.exec("GoogleGeoLocation", "isAvailable", "[]")));
        setPlayServicesInstalled(true);
        assertEquals("S01 n1", page.result(page.exec("GoogleGeoLocation", "isAvailable", "[]")));
    }

    @Test
    public void connectSendsEachFixAndTimeoutsUntilDisconnect() throws Exception {
        setPlayServicesInstalled(true);
        page.exec("GoogleGeoLocation", "connect", "[1000,true]");
        // connect takes the interval and a high-accuracy flag; true makes the stub ask the GPS
        // provider, here at 1000 ms.
        assertEquals(1000, request(LocationManager.GPS_PROVIDER).getIntervalMillis());

        fix(LocationManager.GPS_PROVIDER, 48.85, 1000);
        // Each fix reaches the page as an _onchange call whose last argument is 0, and the error
        // with code 3 comes as one whose last argument is 1.
        assertTrue(onchange("\"latitude\":48.85").endsWith(",0)"));
        assertTrue(onchange("\"code\":3").endsWith(",1)"));
        fix(LocationManager.GPS_PROVIDER, 48.86, 1000);
        onchange("\"latitude\":48.86");
        // After disconnect a further fix yields no _onchange, so message waits out its two seconds
        // and gives null.
        page.exec("GoogleGeoLocation", "disconnect", "[]");
        fix(LocationManager.GPS_PROVIDER, 48.87, 1000);
        assertNull(page.message(m -> m.startsWith(ONCHANGE)));

        // A missing interval keeps the last one; balanced power asks the network provider.
        page.exec("GoogleGeoLocation", "connect", "[null,false]");
        assertEquals(1000, request(LocationManager.NETWORK_PROVIDER).getIntervalMillis());
    }

    @Test
    public void getLastPositionGivesTheLastFixOrCode2() throws Exception {
        // Without Play services the call fails at once with code 2.
        assertTrue(page.result(page.exec("GoogleGeoLocation", "getLastPosition", "[1000]")).startsWith("F09 {\"code\":2,"));
        // The first call with Play services connects the client, then reads it.
        setPlayServicesInstalled(true);
        // No fix has been simulated yet, so even the connected client has no last location, and
        // code 2 comes back again.
        assertTrue(page.result(page.exec("GoogleGeoLocation", "getLastPosition", "[1000]")).startsWith("F09 {\"code\":2,"));

        // With no timeout, the answer is the fix, not a timeout.
        fix(LocationManager.NETWORK_PROVIDER, 48.85, 0);
        // The payload after "S01 " is the position JSON, with coords and a timestamp.
        JSONObject position = new JSONObject(page.result(page.exec("GoogleGeoLocation", "getLastPosition", "[]")).substring(4));
        assertEquals(48.85, position.getJSONObject("coords").getDouble("latitude"), 0);
        assertTrue(position.has("timestamp"));
    }

    @Test
    public void connectWithoutPlayServicesShowsTheErrorDialog() throws Exception {
        page.exec("GoogleGeoLocation", "connect", "[]");

        // With no Play services the plugin shows the error dialog, which the stub builds as a
        // plain AlertDialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Play services goes away while the client connects, so that the client reports the failure. */
    private void failConnection() throws Exception {
        setPlayServicesInstalled(true);
        page.exec("GoogleGeoLocation", "connect", "[]");
        // The plugin's connect may reach the stub after exec returns. This loop waits up to two
        // seconds until the stub's check is queued on the main looper. The package is then removed
        // before idle runs the check, so the check fails.
        long end = System.currentTimeMillis() + 2000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        setPlayServicesInstalled(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aConnectionFailureStartsItsResolutionOrTellsThePage() throws Exception {
        failConnection();
        // The failure carries a resolution, which the plugin starts with request code 9000.
        assertEquals(9000, shadowOf(page.activity).getLastIntentSenderRequest().requestCode);

        // When starting the resolution throws, the plugin tells the page instead, with an
        // _onchange carrying code 1 and a last argument of 1.
        shadowOf(page.activity).setThrowIntentSenderException(true);
        failConnection();
        assertTrue(onchange("\"code\":1").endsWith(",1)"));
    }
}
