/*
 * Forwards each phone call state change to the recorder activity only while it is recording with
 * pause-on-call enabled; otherwise only the base class sees the change.
 */
package app.listener;

import android.telephony.PhoneStateListener;

import com.solvavan.superrecorder.activity.RecorderActivity;

public class CallStateListener extends PhoneStateListener {
    public final RecorderActivity activity;

    public CallStateListener(RecorderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (activity.voiceRecorder.isRecording() && activity.voiceRecorder.isPauseOnCall()) {
            activity.onCallState(state);
        }
        super.onCallStateChanged(state, incomingNumber);
    }
}
