/*
 * Bridges JavaScript to Google Play Services fused location as a Cordova plugin. The connect
 * action stores the interval and accuracy settings, then builds and connects a GoogleApiClient on
 * a pool thread. Once the client is connected, onConnected requests periodic fixes, and
 * onLocationChanged pushes each fix into the page through _onchange with flag 0. A watch timer,
 * restarted after every fix, pushes a timeout through the same function with flag 1.
 * getLastPosition instead blocks on a pool thread until the client connects and answers its own
 * callback, with a separate timer for timeouts.
 */
package com.drarinor.cordova.plugin.googlegeolocation;

import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGeoLocation extends CordovaPlugin implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    private static final String TAG = GoogleGeoLocation.class.getSimpleName();
    private volatile GoogleApiClient googleApiClient;
    private volatile boolean isLocationTrackingEnabled;
    /**
     * Milliseconds between requested fixes; it also sets how long the watch timer waits after a
     * fix before reporting a timeout.
     */
    private int updateInterval = 5000;
    /**
     * Cap on the fastest interval. startPeriodicUpdates takes the smaller of this and
     * updateInterval, so 5000 gives 1000 and 500 gives 500.
     */
    private final int FAST_INTERVAL = 1000;
    private boolean enableHighAccuracy = true;
    private Timer posTimer;
    private Timer watchTimer;

    /**
     * fail sends ordinal + 1, so these map to codes 1, 2 and 3, the numbering of the W3C
     * Geolocation PositionError.
     */
    private enum PositionError {
        PERMISSION_DENIED,
        POSITION_UNAVAILABLE,
        TIMEOUT
    }

    /**
     * Anonymous Runnables and TimerTasks reach the plugin through this field. connect also locks
     * on it, which is the same monitor the synchronized getLastPosition holds.
     */
    private final GoogleGeoLocation self = this;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // if location tracking is already enabled or the client is already connected
        if (this.isLocationTrackingEnabled || (googleApiClient != null && (googleApiClient.isConnected() ||
                googleApiClient.isConnecting()))) {
            // stop the location tracking so it can be re-initialized
            stopLocationTracking();
        }
    }

    private GoogleApiClient setupGoogleApiClient() {
        Log.d(TAG, "Initializing GooglePlayService library.");
        return new GoogleApiClient.Builder(this.cordova.getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(self)
                .addOnConnectionFailedListener(self)
                .build();
    }

    private void stopLocationTracking() {
        Log.d(TAG, "Stopping location tracking.");
        if (googleApiClient == null) {
            Log.w(TAG, "GoogleApiClient is null.");
        } else {
            googleApiClient.disconnect();
        }
        isLocationTrackingEnabled = false;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "onConnected");
        startPeriodicUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "onConnectionSuspended, cause: " + cause);
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Answers 1 or 0 rather than failing, so JavaScript can test for Play Services without an
        // error path.
        if (action.equals("isAvailable")) {
            callbackContext.success(isGooglePlayServicesAvailable() ? 1 : 0);
            return true;
        } else if (action.equals("connect")) {
            // Both arguments are optional; a missing one keeps the current value. They must be set
            // before connect(), because startPeriodicUpdates reads them only when the connection
            // completes.
            updateInterval = data.optInt(0, updateInterval);
            enableHighAccuracy = data.optBoolean(1, enableHighAccuracy);
            connect();
            return true;
        } else if (action.equals("disconnect")) {
            disconnect();
            return true;
        } else if (action.equals("getLastPosition")) {
            connect();
            // getLastPosition waits for the client to connect, so it runs on a pool thread too.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    getLastPosition(callbackContext, data);
                }
            });
            return true;
        }
        // Unknown actions return false, which Cordova reports back to JavaScript as an invalid
        // action.
        return false;
    }

    private void connect() {
        if (isGooglePlayServicesAvailable()) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (self) {
                        // The lock makes sure only one client is built when several actions race.
                        // The null check below runs outside the lock and only reads the field,
                        // which is volatile.
                        if (googleApiClient == null) {
                            googleApiClient = setupGoogleApiClient();
                        }
                    }
                    if (googleApiClient != null) {
                        Log.d(TAG, "Starting location tracking.");
                        // The flag is set before connect() is even attempted. initialize uses it
                        // to decide whether to tear tracking down.
                        isLocationTrackingEnabled = true;
                        googleApiClient.connect();
                    } else {
                        Log.e(TAG, "Unable to start location tracking because the GooglePlayService library is not available.");
                    }
                }
            });
        } else {
            // Without Play Services no client is created, and the user sees the platform's
            // explanation instead.
            showErrorDialog();
        }
    }

    private void disconnect() {
        if (isGooglePlayServicesAvailable() && googleApiClient != null) {
            // Updates are removed while the client is still connected, because removal goes
            // through that client.
            stopPeriodicUpdates();
            googleApiClient.disconnect();
        }
    }

    private void startPeriodicUpdates() {
        LocationRequest locationRequest = LocationRequest.create();
        // This priority stays only when enableHighAccuracy is false; otherwise the next branch
        // replaces it.
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(updateInterval)
                .setFastestInterval(Math.min(FAST_INTERVAL, updateInterval));
        // by default, the LocationRequest will be setup with the priority LocationRequest#PRIORITY_BALANCED_POWER_ACCURACY
        // but if the enableHighAccuracy boolean flag is true, the priority is set to LocationRequest#PRIORITY_HIGH_ACCURACY
        if (enableHighAccuracy) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        // Fixes arrive in onLocationChanged on this plugin instance.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, self);
    }

    private void stopPeriodicUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, self);
        // With no more fixes, a pending timeout must not reach JavaScript either.
        cancelTimer(watchTimer);
    }

    private synchronized void getLastPosition(final CallbackContext callbackContext, final JSONArray data) {
        // A missing timeout never ends the wait; a negative value makes Timer.schedule throw
        // IllegalArgumentException.
        int timeout = data.optInt(0, Integer.MAX_VALUE);
        if (!isGooglePlayServicesAvailable()) {
            fail(PositionError.POSITION_UNAVAILABLE, "Google Play Serverices aren't available.", callbackContext);
            return;
        }
        // The timer runs only around the connection and the getLastLocation call and is cancelled
        // right after them, so the timeout fires only if they take longer than the timeout.
        startPosTimer(timeout, callbackContext);
        // connect() builds the client on another pool thread, under this method's lock, so it may
        // not be there or connected yet.
        if (googleApiClient == null) {
            googleApiClient = setupGoogleApiClient();
        }
        // blockingConnect holds this pool thread until the connection attempt ends. A failed
        // connection yields null and is reported as unavailable rather than as an exception.
        Location location = googleApiClient.blockingConnect().isSuccess()
                ? LocationServices.FusedLocationApi.getLastLocation(googleApiClient) : null;
        cancelTimer(posTimer);
        if (location != null) {
            success(location, callbackContext);
        } else {
            fail(PositionError.POSITION_UNAVAILABLE, "GPS provider is not available.", callbackContext);
        }
    }

    private void fail(PositionError errorCode, String message, CallbackContext callbackContext) {
        JSONObject error = new JSONObject();
        try {
            // An error object for TIMEOUT carries code 3, matching the numbering in PositionError.
            error.put("code", errorCode.ordinal() + 1);
            error.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This reports the error to the one-shot callback of the getLastPosition request, not to
        // the watch listener.
        callbackContext.error(error);
    }

    private void fail(PositionError errorCode, String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", errorCode.ordinal() + 1);
            error.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The trailing 1 tells the JavaScript side that the first argument is an error object
        // rather than a position.
        String js = String.format("cordova.plugins.google.geolocation._onchange(%s,1)", error.toString());
        webView.sendJavascript(js);
    }

    private void success(Location location, CallbackContext callbackContext) {
        callbackContext.success(getLocationAsJSON(location));
    }

    private void success(Location location) {
        // The trailing 0 marks a position, using the same JSON shape that getLastPosition returns.
        String js = String.format("cordova.plugins.google.geolocation._onchange(%s,0)", getLocationAsJSON(location).toString());
        webView.sendJavascript(js);
    }

    private void startPosTimer(int timeout, final CallbackContext callbackContext) {
        // A fresh Timer is needed each time, because cancelTimer leaves the previous one cancelled
        // and a cancelled Timer rejects new tasks.
        posTimer = new Timer();
        posTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                fail(PositionError.TIMEOUT, "Position retrieval timed out.", callbackContext);
            }
        }, timeout);
    }

    private void startWatchTimer() {
        // The timer is armed only after a fix has arrived, so no timeout is reported before the
        // first position.
        watchTimer = new Timer();
        watchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                fail(PositionError.TIMEOUT, "Position retrieval timed out.");
            }
        }, updateInterval);
    }

    private void cancelTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
            // purge drops the cancelled tasks from the timer's queue.
            timer.purge();
        }
    }

    private boolean isGooglePlayServicesAvailable() {
        // This repeats the Play Services check on every call, so a service installed or updated
        // while the app runs is seen on the next action.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.cordova.getActivity()) == ConnectionResult.SUCCESS;
    }

    /**
     * Shows the error dialog for the reason Google Play Services aren't available.
     */
    private void showErrorDialog() {
        Activity activity = this.cordova.getActivity();
        int reason_code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        Log.e(TAG, "GooglePlayService library is not available. Reason code: " + reason_code);
        // Request code 0 is passed with the dialog; this class has no handler for the result.
        GooglePlayServicesUtil.getErrorDialog(reason_code, activity, 0)
                .show();
    }

    /**
     * Helper method that returns the JSON representation of the location object
     *
     * @param location Android Location instance
     * @return JSON object containing location data
     */
    private JSONObject getLocationAsJSON(Location location) {
        JSONObject coords = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            if (location != null) {
                coords.put("latitude", location.getLatitude());
                coords.put("longitude", location.getLongitude());
                coords.put("altitude", location.getAltitude());
                coords.put("accuracy", location.getAccuracy());
                // Android's JSONObject.put removes a key whose value is null, so altitudeAccuracy
                // and heading never appear in the output.
                coords.put("altitudeAccuracy", null);
                coords.put("heading", null);
                coords.put("speed", location.getSpeed());
                json.put("timestamp", location.getTime());
            } else {
                // A null location still produces the same shape, with 0/0 coordinates and the
                // current time as the timestamp.
                coords.put("latitude", 0);
                coords.put("longitude", 0);
                coords.put("altitude", null);
                coords.put("accuracy", null);
                coords.put("altitudeAccuracy", null);
                coords.put("heading", null);
                coords.put("speed", null);
                json.put("timestamp", System.currentTimeMillis());
            }
            json.put("coords", coords);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.v(TAG, "onLocationChanged: " + location.toString() + " - " + location.getLatitude() + "," +
                location.getLongitude() + " @ " + location.getAltitude() + "m [" + location.getAccuracy() + "m accuracy] [" +
                location.getSpeed() + " m/s]");
        // The sequence cancel, send, then rearm measures the timeout from the latest fix. With the
        // 5000 default, JavaScript gets code 3 if no fix follows within five seconds.
        cancelTimer(watchTimer);
        success(location);
        startWatchTimer();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed: " + connectionResult);
        // When the result has no resolution, the failure is only logged and JavaScript is not
        // told.
        if (connectionResult.hasResolution()) {
            // Start an Activity that tries to resolve the error
            try {
                // The resolution activity is started with request code 9000; if it cannot be
                // launched, code 1 is pushed through _onchange.
                connectionResult.startResolutionForResult(this.cordova.getActivity(), 9000);
            } catch (IntentSender.SendIntentException e) {
                fail(PositionError.PERMISSION_DENIED, "Connection failed.");
            }
        }
    }
}
