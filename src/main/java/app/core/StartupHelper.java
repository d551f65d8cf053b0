/*
 * Runs the start-up steps in a fixed order: the upgrade check, a config refresh, applying the
 * remote settings already held, and then a new fetch. The privacy switch is copied into shared
 * preferences from whatever value the remote config holds at that moment.
 */
package app.core;

import android.app.Activity;

import app.config.RemoteConfigHelper;
import app.recorder.main.core.UpgradeHelper;
import app.recorder.support.SettingsStore;

/**
 * The chores of each start of the recording page: the upgrade check, the server's config (the
 * sign-in client id) and the remote config.
 */
public class StartupHelper {

    // manual is false at start-up, so the check stays quiet unless there is a newer version.
    public void start(Activity activity, boolean manual) {
        new UpgradeHelper().checkUpgrade(activity, manual);
        UpgradeHelper.refreshConfig();
        RemoteConfigHelper config = RemoteConfigHelper.instance;
        config.applySettings();
        config.fetch();
        // The remote switch (as last activated) asks for the privacy agreement on builds that
        // skip it by default; PrivacyPolicyGate reads it.
        SettingsStore.getInstance().prefs.edit()
                .putBoolean("ask_privacy_policy", config.remoteConfig.getBoolean("ask_privacy_policy")).apply();
    }
}
