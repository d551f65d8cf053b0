/*
 * Process-wide wrapper over one private SharedPreferences file: getters supply defaults for
 * recorder, appearance and account settings, and the save methods write with apply(), which
 * commits to disk asynchronously. App.context must be set before the first getInstance call.
 */
package app.recorder.support;

import android.content.Context;
import android.content.SharedPreferences;

import app.recognizer.SpeechSource;

import com.solvavan.superrecorder.App;

public class SettingsStore {

    public SharedPreferences prefs;
    public static volatile SettingsStore instance;

    /**
     * Double-checked locking: the volatile field makes the built instance visible to other
     * threads, and the second null check inside the lock stops two threads from each creating one.
     */
    public static SettingsStore getInstance() {
        if (instance == null) {
            synchronized (SettingsStore.class) {
                if (instance == null) {
                    instance = new SettingsStore();
                }
            }
        }
        return instance;
    }

    public SettingsStore() {
        prefs = App.context.getSharedPreferences(
                "superrecorder", Context.MODE_PRIVATE);
    }

    /**
     * The array order is sample rate, bit value, channel count, unlike the read order; the
     * defaults give {44100, 128, 2}.
     */
    public int[] getRecorderParams() {
        int bit = prefs.getInt("recorder_params_bit", 128);
        int sampling = prefs.getInt("recorder_params_sampling", 44100);
        int channel = prefs.getInt("recorder_params_channel", 2);
        return new int[] {sampling, bit, channel};
    }

    public int getRecorderQualityIndex() {
        return prefs.getInt("recorder_quality_index", 1);
    }

    public int getOutFormatIndex() {
        return prefs.getInt("out_format_index", 0);
    }

    public int getPowerLowIndex() {
        return prefs.getInt("power_low_index", 1);
    }

    // 是否锁屏
    public boolean isLockScreen() {
        return prefs.getBoolean("lock_screen", true);
    }

    // 音源
    public int getMicSourceIndex() {
        return prefs.getInt("mic_source_index", 0);
    }

    // 是否弹出保存命名
    public boolean isPopRename() {
        return prefs.getBoolean("pop_rename", true);
    }

    // 变声
    public int getSoundTouchIndex() {
        return prefs.getInt("sound_touch_index", 0);
    }

    // 主题
    public int getThemeIndex() {
        return prefs.getInt("theme_index", 0);
    }

    // 是否线上程序
    public boolean isOnlineApp() {
        // True when the build config says online or when the stored flag is set; the stored flag
        // cannot turn an online build offline.
        return App.config.isOnline() || prefs.getBoolean("app_is_online", false);
    }

    // Rating and sharing the app are offered only in the online build.
    public boolean canShowRate() {
        return isOnlineApp();
    }

    // Ads are a service this build does not have.
    public boolean isAdEnabled() {
        return false;
    }

    public int getLanguageId() {
        // -1 is returned when no language has been saved.
        return prefs.getInt("app_language_id", -1);
    }

    public void markPrivacyShown() {
        prefs.edit().putBoolean("k_privacy_shown", true).apply();
    }

    public String getOnlineId() {
        return prefs.getString("o_id", "");
    }

    public String getOnlineToken() {
        return prefs.getString("o_tk", "");
    }

    // The app's own server (accounts, billed time, upgrades); by default on this machine.
    public String getServerUrl() {
        return prefs.getString("server_url", "http://127.0.0.1:8790");
    }

    // host:port of the speech service; null keeps the library's default.
    public String getSpeechEndpoint() {
        return prefs.getString("speech_endpoint", "127.0.0.1:8792");
    }

    public void saveOnlineAccount(String id, String token) {
        prefs.edit().putString("o_id", id).putString("o_tk", token).apply();
    }

    public void saveInAppInfo(String[] info) {
        // Anything other than exactly three entries, null included, leaves the stored values
        // unchanged.
        if (info == null || info.length != 3) return;
        prefs.edit().putString("in_app_o_info_0", info[0])
                .putString("in_app_o_info_1", info[1])
                .putString("in_app_o_info_2", info[2]).apply();
    }

    /**
     * Stores the five fields joined by commas in the order ModelInfo reads them by index, e.g.
     * "true,false,en,Title,path"; a null source stores null, which SharedPreferences treats as
     * removing the key.
     */
    public void saveOnlineModel(SpeechSource info) {
         String s = null;
        if (info != null) {
            s = info.isOnline()
                    + "," + info.getEnableAutomaticPunctuation()
                    + "," + info.getLanguage()
                    + "," + info.getTitle()
                    + "," + info.getPath();
        }
        prefs.edit().putString("online_stt_model", s).apply();
    }

}
