package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

/** Stand-in for Google Sign-In's account, read from the extras of the picker's result intent. */
public class GoogleSignInAccount {
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_FAMILY_NAME = "familyName";
    public static final String EXTRA_PHOTO_URL = "photoUrl";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_EXPIRES_AT = "expiresAt";

    private final Intent data;

    /**
     * The account keeps the result intent and its getters read that intent's extras, unlike Play
     * services, whose account is a parcelable object holding its own fields.
     */
    GoogleSignInAccount(Intent data) {
        this.data = data;
    }

    public String getEmail() {
        return data.getStringExtra(EXTRA_EMAIL);
    }

    public String getDisplayName() {
        return data.getStringExtra(EXTRA_DISPLAY_NAME);
    }

    public String getFamilyName() {
        return data.getStringExtra(EXTRA_FAMILY_NAME);
    }

    public String getIdToken() {
        return data.getStringExtra(EXTRA_ID_TOKEN);
    }

    public Uri getPhotoUrl() {
        String url = data.getStringExtra(EXTRA_PHOTO_URL);
        return url == null ? null : Uri.parse(url);
    }

    public boolean isExpired() {
        return data.getLongExtra(EXTRA_EXPIRES_AT, Long.MAX_VALUE) < System.currentTimeMillis();
    }
}
