/*
 * Connects JavaScript calls to the Uber SDK through Cordova. The "initialize" action configures
 * the SDK's environment, client id, redirect URI and scopes on a worker thread. The "login" action
 * builds a fresh LoginManager with the authorization-code flow enabled and starts the login
 * screen. The login result comes back through onActivityResult, which hands it to that same
 * LoginManager, whose callback then answers the JavaScript caller. The context and loginManager
 * fields are shared across calls, and onActivityResult depends on login having stored loginManager
 * first.
 */
package city.shortcut.cordova.uber;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.uber.sdk.android.core.UberSdk;
import com.uber.sdk.android.core.auth.AccessTokenManager;
import com.uber.sdk.android.core.auth.AuthenticationError;
import com.uber.sdk.android.core.auth.LoginCallback;
import com.uber.sdk.android.core.auth.LoginManager;
import com.uber.sdk.core.auth.AccessToken;
import com.uber.sdk.core.auth.Scope;
import com.uber.sdk.core.client.SessionConfiguration;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UberPlugin extends CordovaPlugin {

    private static final String TAG = UberPlugin.class.getSimpleName();

    private final static String ACTION_INITIALIZE = "initialize";
    private final static String ACTION_LOGIN = "login";

    /**
     * Fixed error strings, so the JavaScript side can tell a user cancel apart from any other
     * login failure.
     */
    private final static String RESULT_LOGIN_CANCELLED = "login_cancelled";
    private final static String RESULT_LOGIN_ERROR = "login_error";

    private Context context = null;
    /**
     * Replaced on every login call, so onActivityResult always forwards to the most recently
     * started login.
     */
    private LoginManager loginManager = null;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Refreshed on every call before dispatch, so login always has a context for its
        // AccessTokenManager.
        context = cordova.getActivity().getApplicationContext();

        switch (action) {
            case ACTION_INITIALIZE:
                initialize(callbackContext, args);
                return true;

            case ACTION_LOGIN:
                login(callbackContext);
                return true;

            // Unknown actions are reported to the caller and also return false, which Cordova
            // treats as an action it could not find.
            default:
                callbackContext.error("Unrecognized command: " + action);
                return false;
        }
    }

    private void initialize(final CallbackContext callbackContext, JSONArray args) {

        try {
            // Expected arguments are [productionFlag, clientId, redirectUri]. For example, [false,
            // "id", "uri"] selects SANDBOX; a missing or wrong-typed entry throws JSONException,
            // which is caught below.
            final SessionConfiguration.Environment environment = args.getBoolean(0) ? SessionConfiguration.Environment.PRODUCTION : SessionConfiguration.Environment.SANDBOX;
            final String clientId = args.getString(1);
            final String redirectUri = args.getString(2);

            Log.i(TAG, "initialize: Attempting to login to " + environment + " with clientId=[" + clientId + "] and redirectUri=[" + redirectUri + "] ...");
            // Running on Cordova's thread pool lets execute return at once; success is sent only
            // after UberSdk.initialize returns on that thread.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    UberSdk.initialize(new SessionConfiguration.Builder()
                            .setClientId(clientId)
                            .setRedirectUri(redirectUri)
                            .setEnvironment(environment)
                            .setScopes(Arrays.asList(Scope.REQUEST, Scope.PROFILE))
                            .build());
                    callbackContext.success();
                }
            });
        }
        catch (JSONException ex) {
            Log.e(TAG, "initialize: JSONException: " + ex, ex);
            callbackContext.error("JSON Exception: " + ex);
        }
        catch (Exception ex) {
            Log.e(TAG, "initialize: Exception: " + ex, ex);
            callbackContext.error("Exception: " + ex);
        }
    }

    private void login(final CallbackContext callbackContext) {

        final LoginCallback loginCallback = new LoginCallback() {
            @Override
            public void onLoginCancel() {
                Log.i(TAG, "login: cancelled");
                callbackContext.error(RESULT_LOGIN_CANCELLED);
            }

            @Override
            public void onLoginError(AuthenticationError error) {
                Log.i(TAG, "login: error: " + error);
                callbackContext.error(RESULT_LOGIN_ERROR);
            }

            @Override
            public void onLoginSuccess(AccessToken accessToken) {
                // A token that is null or empty is reported as a login error rather than passed
                // back to JavaScript as a success.
                if ((accessToken.getToken() == null) || (accessToken.getToken().isEmpty())) {
                    Log.e(TAG, "login: error: invalid AccessToken object received: " + accessToken);
                    callbackContext.error(RESULT_LOGIN_ERROR);
                }
                else {
                    try {
                        JSONObject callbackResult = toJSONObject(accessToken);
                        Log.i(TAG, "login: success - token length: " + accessToken.getToken().length());
                        callbackContext.success(callbackResult);
                    }
                    catch (JSONException ex) {
                        Log.e(TAG, "login: error: cannot convert the AccessToken object into a JSONObject: " + ex, ex);
                        callbackContext.error(RESULT_LOGIN_ERROR);
                    }
                }
            }

            // Because the authorization-code flow is enabled below, the SDK may deliver a code
            // instead of a token; JavaScript then gets a plain string rather than a token object.
            @Override
            public void onAuthorizationCodeReceived(String authorizationCode) {
                Log.i(TAG, "login: authorization code received");
                callbackContext.success(authorizationCode);
            }
        };

        Log.i(TAG, "login: Invoking Uber SSO...");
        AccessTokenManager accessTokenManager = new AccessTokenManager(context);
        loginManager = new LoginManager(accessTokenManager, loginCallback);
        loginManager.setAuthCodeFlowEnabled(true);

        // Registers this plugin so the result of the activity that the Uber login launches is
        // routed to onActivityResult below.
        cordova.setActivityResultCallback(this);

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                loginManager.login(cordova.getActivity());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode + " - " + data);
        // loginManager is null when this plugin instance has not started a login, so such a result
        // is only logged.
        if (loginManager != null) {
            // Pass the result back to the LoginManager to continue the authentication process
            loginManager.onActivityResult(cordova.getActivity(), requestCode, resultCode, data);
        }
        else {
            Log.e(TAG, "onActivityResult: Received a result (" + requestCode + ", " + resultCode + ", " + data + ") with no loginManager!");
        }
    }

    /**
     * Uses OAuth-style key names; the scopes are joined into a single string by
     * Scope.toStandardString, and expires_in is copied unchanged from the token.
     */
    private JSONObject toJSONObject(AccessToken accessToken) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("access_token", accessToken.getToken());
        jsonObject.put("refresh_token", accessToken.getRefreshToken());
        jsonObject.put("token_type", accessToken.getTokenType());
        jsonObject.put("expires_in", accessToken.getExpiresIn());
        jsonObject.put("scope", Scope.toStandardString(accessToken.getScopes()));
        return jsonObject;
    }
}
