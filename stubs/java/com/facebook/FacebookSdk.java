package com.facebook;

import android.content.Context;

/** Stand-in for the Facebook SDK (sign-in is not rebuilt): it holds the application context. */
public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
