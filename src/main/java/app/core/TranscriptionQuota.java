/*
 * Tracks free local transcription in two shared preferences, a day key and a millisecond total,
 * behind a lazily created singleton. consume adds a recording's length to the total for its day.
 * getUsed reads that total back only for the same day, and getRemaining turns it into whole
 * seconds left out of FREE_SECONDS.
 */
package app.core;

import android.content.SharedPreferences;
import android.text.format.DateFormat;

import app.recognizer.CloudService;
import app.recorder.support.SettingsStore;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The free local transcription: FREE_SECONDS a day, counted from the durations of the recordings
 * made with the local recognizer. A subscription makes it unlimited (Long.MAX_VALUE).
 */
public class TranscriptionQuota {
    public static final long FREE_SECONDS = 600;
    public static TranscriptionQuota instance;
    public final Executor executor = Executors.newSingleThreadExecutor();
    public final SharedPreferences prefs = SettingsStore.getInstance().prefs;

    public static synchronized TranscriptionQuota getInstance() {
        if (instance == null) {
            instance = new TranscriptionQuota();
        }
        return instance;
    }

    // Milliseconds used on the day of timestamp; another day starts from 0.
    public long getUsed(long timestamp) {
        // The day key is the local calendar date, so a stored total from any other date counts as
        // 0.
        String day = DateFormat.format("yyyyMMdd", timestamp).toString();
        return day.equals(prefs.getString("quota_day", null)) ? prefs.getLong("quota_used", 0) : 0;
    }

    // timestamp: when the recording was made; duration in ms.
    public void consume(long timestamp, long duration) {
        long used = getUsed(timestamp) + duration;
        prefs.edit().putString("quota_day", DateFormat.format("yyyyMMdd", timestamp).toString())
                .putLong("quota_used", used).apply();
    }

    // Seconds left today.
    public long getRemaining() {
        if (CloudService.getInstance().subscription != null) {
            return Long.MAX_VALUE;
        }
        // Integer division drops partial seconds. 125,400 ms used gives 600 - 125 = 475 seconds
        // left, while 700,000 ms used gives -100, which is clamped to 0.
        return Math.max(0, FREE_SECONDS - getUsed(System.currentTimeMillis()) / 1000);
    }
}
