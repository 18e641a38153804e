package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

/**
 * Stand-in for the Facebook SDK's login button: a plain button. Facebook sign-in is not rebuilt,
 * so a tap reports a cancelled login to the registered callback.
 */
public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        setOnClickListener(v -> callback.onCancel());
    }
}
