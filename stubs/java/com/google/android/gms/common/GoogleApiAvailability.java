package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play services' availability check: the stand-in services are there unless a test's
 * own call to setAvailableForTest has taken them away.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Only a test calls this. */
    public static void setAvailableForTest(Context context, boolean available) {
        context.getSharedPreferences("stub_play_services", Context.MODE_PRIVATE).edit().putBoolean("available", available).commit();
    }

    public int isGooglePlayServicesAvailable(Context context) {
        boolean available = context.getSharedPreferences("stub_play_services", Context.MODE_PRIVATE).getBoolean("available", true);
        return available ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
