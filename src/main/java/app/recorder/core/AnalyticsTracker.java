/*
 * Turns app actions into analytics events: each logging method maps its arguments to fixed Bundle
 * keys and ends in logEvent. Some methods derive a value on the way, such as minutes from
 * milliseconds, a label from two flags or a file type from a path. No state is kept; subscription
 * status, locale and file type are read from other singletons and helpers at the moment each event
 * is built. initUmeng sets up the Umeng side and is separate from any event call.
 */
package app.recorder.core;

import android.os.Bundle;

import app.util.ViewUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvavan.superrecorder.App;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import app.recognizer.CloudService;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that sends every event to both Firebase Analytics and Umeng through logEvent, so each
 * event name and key reaches both backends unchanged.
 */
public class AnalyticsTracker {
    /**
     * Declared volatile so that the double-checked locking in getInstance never hands another
     * thread a partly built object.
     */
    public static volatile AnalyticsTracker instance;

    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null) {
                    instance = new AnalyticsTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Initialises Umeng with the application context as a phone device and turns on automatic page
     * collection.
     */
    public void initUmeng() {
        UMConfigure.init(App.context, "YOUR_UMENG_APP_KEY", null,
                UMConfigure.DEVICE_TYPE_PHONE, null);
        com.umeng.analytics.MobclickAgent.setPageCollectionMode(
                com.umeng.analytics.MobclickAgent.PageMode.AUTO);
    }

    public final void logEvent(String name, Bundle bundle) {
        FirebaseAnalytics.getInstance(App.context).logEvent(name, bundle);
        // Umeng takes a Map rather than a Bundle, so each key is copied with its boxed value;
        // bundle must be non-null, since keySet is called on it.
        Map<String, Object> map = new HashMap<>();
        for (String k : bundle.keySet()) {
            map.put(k, bundle.get(k));
        }
        com.umeng.analytics.MobclickAgent.onEventObject(App.context, name, map);
    }

    public void logViewPagePro() {
        Bundle bundle = new Bundle();
        // is_pro is true whenever CloudService holds any subscription object, read at the time of
        // the call.
        bundle.putBoolean("is_pro", CloudService.getInstance().subscription != null);
        logEvent("view_page_pro", bundle);
    }

    public void logClickPayPro() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_pro", CloudService.getInstance().subscription != null);
        logEvent("click_pay_pro", bundle);
    }

    public void logClickOptionPro() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_pro", CloudService.getInstance().subscription != null);
        logEvent("click_option_pro", bundle);
    }

    public void logEditFunnel(int which, int step) {
        // Only steps 1 to 3 are valid, and they index the three labels below; for example, which 1
        // with step 2 sends edit_set_volume with the second label, while which 2 or step 0 sends
        // nothing.
        if (step < 1 || step > 3) {
            return;
        }
        String[] steps = {"进入", "编辑", "保存"};
        String event = null;
        switch (which) {
            case 0:
                event = "edit_audio_trim";
                break;
            case 1:
                event = "edit_set_volume";
                break;
        }
        if (event == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("funnel_step", steps[step - 1]);
        logEvent(event, bundle);
    }

    public void logLanguageSetting(String language, String region) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "language");
        // The label joins both parts with an underscore, so en and US give en_US.
        bundle.putString("set_language_label", language + "_" + region);
        logEvent("normal_home_setting", bundle);
    }

    // The new language goes out with the region it runs in; the old one is not part of the event.
    public void onLanguageChanged(String from, String to) {
        logLanguageSetting(to, ViewUtils.getLocale().getCountry());
    }

    public void logRecommendApp(String target, String from) {
        // A null target drops the event, but a null from is still sent.
        if (target == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("recommend_app", target);
        bundle.putString("from", from);
        logEvent("normal_recommend_app", bundle);
    }

    public void logSttUsage(String lang, long duration, boolean success) {
        Bundle bundle = new Bundle();
        // Milliseconds become whole minutes rounded up: 61000 ms is about 1.02 minutes and is sent
        // as 2m, while 0 ms gives 0m.
        bundle.putString("duration", (int) Math.ceil(duration / 1000. / 60) + "m");
        bundle.putString("language", lang);
        bundle.putBoolean("result_success", success);
        logEvent("recorder_online_stt", bundle);
    }

    public void logRateUs(int star, boolean google, float point) {
        Bundle bundle = new Bundle();
        bundle.putFloat("rating", point);
        bundle.putInt("versionCode", star);
        bundle.putBoolean("isGP", google);
        logEvent("normal_rate_us", bundle);
    }

    public void logAdResult(int code, boolean shown, double value) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putBoolean("shown", shown);
        bundle.putDouble("value", value);
        logEvent("ad_result", bundle);
    }

    public void logPlay(String path, boolean marking, boolean editing, float rate) {
        Bundle bundle = new Bundle();
        bundle.putString("file_type", getFileType(path));
        bundle.putBoolean("mark", marking);
        bundle.putBoolean("speed", editing);
        // set_speed is only added when the speed flag is on, so events without a speed change
        // carry no rate.
        if (editing) {
            bundle.putFloat("set_speed", rate);
        }
        logEvent("normal_play", bundle);
    }

    public void logAudioTrim(String path, boolean success) {
        Bundle bundle = new Bundle();
        // On failure no file_type is sent, and getFileType is not called for the path.
        if (success) {
            bundle.putString("file_type", getFileType(path));
        }
        bundle.putBoolean("result_success", success);
        logEvent("edit_audio_trim", bundle);
    }

    public final String getFileType(String path) {
        // A null path is reported with a fixed text instead of a type, so events always carry some
        // file_type value.
        if (path == null) {
            return "path is null";
        }
        return ViewUtils.getFileType(path);
    }

    public void logSetVolume(String path, float value, boolean success) {
        Bundle bundle = new Bundle();
        if (success) {
            bundle.putString("file_type", getFileType(path));
        }
        bundle.putFloat("volume_value", value);
        bundle.putBoolean("result_success", success);
        logEvent("edit_set_volume", bundle);
    }

    public void logMainAction(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("actions", action);
        logEvent("main_voice_recorder", bundle);
    }

    public void logMainRecorder(boolean marking, boolean stop, String path, boolean inCall,
                                boolean alwaysOn, boolean rename, String mic, String quality,
                                String userQuality, boolean success) {
        Bundle bundle = new Bundle();
        String actionInfo;
        // The two flags fold into one of four labels; both true gives mark&pause.
        if (marking && stop) {
            actionInfo = "mark&pause";
        } else if (marking) {
            actionInfo = "mark";
        } else if (stop) {
            actionInfo = "pause";
        } else {
            actionInfo = "nothing";
        }
        bundle.putString("action_info", actionInfo);
        bundle.putBoolean("call_in_pause", inCall);
        bundle.putString("file_type", getFileType(path));
        bundle.putBoolean("keep_screen_on", alwaysOn);
        bundle.putString("mic_source", mic);
        bundle.putString("quality", quality);
        bundle.putBoolean("rename_dialog", rename);
        bundle.putBoolean("result_success", success);
        bundle.putString("user_quality", userQuality);
        logEvent("main_voice_recorder", bundle);
    }
}
