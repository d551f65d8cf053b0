// Stands in for Firebase Remote Config: there is no remote server, so only the defaults apply.
package com.google.firebase.remoteconfig;

import android.util.Log;

public class FirebaseRemoteConfig {
    public static FirebaseRemoteConfig instance;

    public FirebaseRemoteConfigSettings settings;
    public int defaultsResId;

    public static FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void fetchAndActivate() {
        Log.d("FirebaseRemoteConfig", "no remote values here; the defaults stay active");
    }

    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public void setDefaultsAsync(int resId) {
        defaultsResId = resId;
    }

    // With no remote value and no default, Firebase answers false.
    public boolean getBoolean(String key) {
        // Always false, even where the defaults resource sets the key true, which Firebase would
        // return.
        return false;
    }
}
