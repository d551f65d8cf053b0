/*
 * Application class that publishes itself as App.instance and App.context, which ViewUtils and
 * other helpers read, so those helpers work only after onCreate has run. At start it applies the
 * stored theme and language. Config holds this build's switches (online, overseas, the privacy
 * default and the distribution channel), which the rest of the app reads through getters. The
 * version name and code are fetched from the package manager on every call.
 */
package com.solvavan.superrecorder;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatDelegate;

import app.recorder.support.SettingsStore;
import app.util.ViewUtils;

public class App extends Application {

    public static App instance;
    public static Context context;
    /**
     * Created with its defaults when the class loads, before onCreate; its fields are public and
     * can be changed by any code.
     */
    public static Config config = new Config();

    /**
     * This build's settings. It holds no key for any outside service: those stay empty.
     */
    public static class Config {
        public boolean online = true;
        public boolean overseas = true;
        public boolean skipPrivacy = false;
        public String channel = "official";

        public boolean isOnline() {
            return online;
        }

        public boolean skipPrivacyByDefault() {
            return skipPrivacy;
        }

        public String getChannel() {
            return channel;
        }

        public String getRateKey() {
            return "";
        }

        public String getAppKey() {
            return "";
        }

        public String getSecretKey() {
            return "";
        }

        public String getAdUnitId() {
            return "";
        }

        public String getAppId() {
            return "";
        }

        public String getAppSecret() {
            return "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Assigned before the settings are applied, so helpers called below that read App.context
        // already see a value.
        context = this;
        // The settings page applies these only when they change: apply the stored ones at start.
        AppCompatDelegate.setDefaultNightMode(ViewUtils.toNightMode(SettingsStore.getInstance().getThemeIndex()));
        ViewUtils.applyLocale(this, ViewUtils.getLocale());
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's own package is always installed, so this checked exception is
            // rethrown unchecked instead of being handled.
            throw new IllegalStateException(e);
        }
    }

    public String getVersionName() {
        return getPackageInfo().versionName;
    }

    public int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    public String getChannel() {
        return config.getChannel();
    }

    public boolean isOverseas() {
        return config.overseas;
    }

    public boolean isGooglePlay() {
        // The channel is compared exactly; the default "official" gives false.
        return "google_play".equals(getChannel());
    }
}
