/*
 * Holds one shared Firebase Remote Config handle. applySettings installs default settings and the
 * bundled XML defaults, and fetch starts a fetch-and-activate, printing only exceptions thrown
 * while starting it.
 */
package app.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.liuyun.record.R;

public class RemoteConfigHelper {
    public static RemoteConfigHelper instance = new RemoteConfigHelper();
    public FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

    public void fetch() {
        try {
            remoteConfig.fetchAndActivate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void applySettings() {
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        // Both setters return tasks that are not awaited, so a fetch started right after may run
        // before they complete.
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }
}
