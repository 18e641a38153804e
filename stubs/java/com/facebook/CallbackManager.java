package com.facebook;

/** Stand-in for the Facebook SDK's CallbackManager. */
public interface CallbackManager {
    final class Factory {
        public static CallbackManager create() {
            return new CallbackManager() { };
        }
    }
}
