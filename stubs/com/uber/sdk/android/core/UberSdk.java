// Stand-in for the Uber Android SDK, which no registry here serves: it keeps the configuration that a login uses.
package com.uber.sdk.android.core;

import com.uber.sdk.core.client.SessionConfiguration;

public final class UberSdk {

    private static volatile SessionConfiguration defaultSessionConfiguration;

    private UberSdk() {
    }

    public static void initialize(SessionConfiguration sessionConfiguration) {
        defaultSessionConfiguration = sessionConfiguration;
    }

    public static SessionConfiguration getDefaultSessionConfiguration() {
        return defaultSessionConfiguration;
    }
}
