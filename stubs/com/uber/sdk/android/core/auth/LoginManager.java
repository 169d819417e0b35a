// Stand-in for the Uber Android SDK, which no registry here serves: starts the sign-in page for a result and reads
// the OAuth 2.0 answer that comes back to the redirect URI.
package com.uber.sdk.android.core.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.uber.sdk.android.core.UberSdk;
import com.uber.sdk.core.auth.AccessToken;
import com.uber.sdk.core.auth.Scope;
import com.uber.sdk.core.client.SessionConfiguration;

/**
 * The value of setAuthCodeFlowEnabled at the time login is called sets response_type to code or
 * token in the authorize URI built from the default session configuration. onActivityResult
 * ignores other request codes, then reports cancel, error, code, token and otherwise UNKNOWN, in
 * that order, storing the token before onLoginSuccess.
 */
public class LoginManager {

    static final int REQUEST_CODE_LOGIN = 1001;

    private final AccessTokenManager accessTokenManager;
    private final LoginCallback callback;
    private boolean authCodeFlowEnabled;

    public LoginManager(AccessTokenManager accessTokenManager, LoginCallback callback) {
        this.accessTokenManager = accessTokenManager;
        this.callback = callback;
    }

    public void setAuthCodeFlowEnabled(boolean authCodeFlowEnabled) {
        this.authCodeFlowEnabled = authCodeFlowEnabled;
    }

    public void login(Activity activity) {
        SessionConfiguration configuration = UberSdk.getDefaultSessionConfiguration();
        Uri authorization = Uri.parse(configuration.getLoginHost()).buildUpon()
                .path("oauth/v2/authorize")
                .appendQueryParameter("client_id", configuration.getClientId())
                .appendQueryParameter("redirect_uri", configuration.getRedirectUri())
                .appendQueryParameter("scope", Scope.toStandardString(configuration.getScopes()))
                .appendQueryParameter("response_type", authCodeFlowEnabled ? "code" : "token")
                .build();
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, authorization), REQUEST_CODE_LOGIN);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_LOGIN) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onLoginCancel();
            return;
        }
        // The code and an error come in the query, a token's fields and an error in the fragment.
        Uri answer = data != null && data.getData() != null ? data.getData() : Uri.EMPTY;
        String fragment = answer.getEncodedFragment();
        Uri tokenFields = Uri.parse("?" + (fragment != null ? fragment : ""));
        String error = answer.getQueryParameter("error");
        if (error == null) {
            error = tokenFields.getQueryParameter("error");
        }
        String code = answer.getQueryParameter("code");
        String token = tokenFields.getQueryParameter("access_token");
        if (error != null) {
            callback.onLoginError(AuthenticationError.fromOAuthCode(error));
        } else if (code != null) {
            callback.onAuthorizationCodeReceived(code);
        } else if (token != null) {
            String expiresIn = tokenFields.getQueryParameter("expires_in");
            String scope = tokenFields.getQueryParameter("scope");
            AccessToken accessToken = new AccessToken(expiresIn != null ? Long.parseLong(expiresIn) : 0,
                    scope != null ? scope : "", token, tokenFields.getQueryParameter("refresh_token"),
                    tokenFields.getQueryParameter("token_type"));
            accessTokenManager.setAccessToken(accessToken);
            callback.onLoginSuccess(accessToken);
        } else {
            callback.onLoginError(AuthenticationError.UNKNOWN);
        }
    }
}
