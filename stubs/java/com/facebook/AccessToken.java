package com.facebook;

/** Stand-in for the Facebook SDK's AccessToken. */
public class AccessToken {
}
