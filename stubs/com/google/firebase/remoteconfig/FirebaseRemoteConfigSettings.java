// Stands in for Firebase Remote Config's settings; the app uses only the default ones.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    /**
     * No setters, unlike Firebase's Builder.
     */
    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
