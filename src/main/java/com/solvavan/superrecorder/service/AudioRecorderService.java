/*
 * Runs as a started, unbound service whose behaviour is chosen by the int extra action_key of each
 * start intent. A value of 1 shows the recording notification through the shared VoiceRecorder. A
 * value of 4 drops the foreground state and stops the service. Any other value, including a
 * missing extra read as 0, does nothing.
 */
package com.solvavan.superrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.recorder.core.VoiceRecorder;

/**
 * Keeps a recording going while its page is in the background. action_key 1 puts the service in
 * the foreground with the recording notification; 4 (the page is back, or the notification was
 * swiped away) returns it to the background and ends it.
 */
public class AudioRecorderService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int action = intent.getIntExtra("action_key", 0);
        if (action == 1) {
            VoiceRecorder recorder = VoiceRecorder.getInstance();
            recorder.notificationHelper.showRecordingNotification(this, recorder.isRecording(),
                    getPackageManager().getLaunchIntentForPackage(getPackageName()));
        } else if (action == 4) {
            stopForeground(true);
            stopSelf();
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
