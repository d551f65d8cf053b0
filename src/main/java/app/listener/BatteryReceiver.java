/*
 * Watches battery-change broadcasts and stores each new level on the recorder activity. A zero or
 * unchanged level is ignored, and a rise is only stored. On a drop, a UI-thread task pauses an
 * active recording once the level reaches the configured threshold, provided pause-on-low-power is
 * on and the activity is not already flagged low power. The task finishes the recording at level
 * 1.
 */
package app.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.solvavan.superrecorder.activity.RecorderActivity;

public class BatteryReceiver extends BroadcastReceiver {
    public final RecorderActivity activity;

    public BatteryReceiver(RecorderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // A missing extra reads as 0, which the next check discards along with an unchanged
            // level.
            final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            if (level == activity.batteryLevel || level == 0) {
                return;
            }

            if (level > activity.batteryLevel) {
                activity.batteryLevel = level;
            } else {
                activity.batteryLevel = level;
                activity.runOnUiThread(() -> {
                    if (activity.voiceRecorder.isRecording() && !activity.lowPower
                            && activity.voiceRecorder.pauseOnPowerLow) {
                        // A threshold of 0 means it is not loaded yet, so it is read on the first
                        // qualifying drop and then kept.
                        if (activity.voiceRecorder.powerLowThreshold == 0) {
                            activity.voiceRecorder.powerLowThreshold = activity.voiceRecorder.getPowerLowThreshold();
                        }
                        if (level <= activity.voiceRecorder.powerLowThreshold) {
                            // togglePause flips the state, so lowPower blocks a second flip that
                            // would resume. With threshold 15, a drop to 15 pauses, and a later
                            // drop to 14 skips this block.
                            activity.voiceRecorder.togglePause();
                            activity.lowPower = true;
                        }
                    }
                    // Checked whether or not a recording is active.
                    if (level == 1) {
                        activity.finishRecording();
                    }
                });
            }
        }

    }
}
