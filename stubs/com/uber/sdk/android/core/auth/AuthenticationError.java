// Stand-in for the Uber Android SDK, which no registry here serves: why a login failed, from the OAuth 2.0 error code of the answer.
package com.uber.sdk.android.core.auth;

import java.util.Locale;

public enum AuthenticationError {
    INVALID_REQUEST,
    UNAUTHORIZED_CLIENT,
    ACCESS_DENIED,
    UNSUPPORTED_RESPONSE_TYPE,
    INVALID_SCOPE,
    SERVER_ERROR,
    TEMPORARILY_UNAVAILABLE,
    UNKNOWN;

    static AuthenticationError fromOAuthCode(String code) {
        for (AuthenticationError error : values()) {
            if (error.name().equals(code.toUpperCase(Locale.US))) {
                return error;
            }
        }
        return UNKNOWN;
    }
}
