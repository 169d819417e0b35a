// Stand-in for the Uber Android SDK, which no registry here serves: keeps a signed-in token in the app's SharedPreferences.
package com.uber.sdk.android.core.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.uber.sdk.core.auth.AccessToken;
import com.uber.sdk.core.auth.Scope;

public class AccessTokenManager {

    private final SharedPreferences preferences;

    public AccessTokenManager(Context context) {
        preferences = context.getSharedPreferences("uberAccessToken", Context.MODE_PRIVATE);
    }

    public void setAccessToken(AccessToken accessToken) {
        preferences.edit()
                .putString("access_token", accessToken.getToken())
                .putString("refresh_token", accessToken.getRefreshToken())
                .putString("token_type", accessToken.getTokenType())
                .putLong("expires_in", accessToken.getExpiresIn())
                .putString("scope", Scope.toStandardString(accessToken.getScopes()))
                .apply();
    }
}
