/*
 * Starts AudioRecorderService with action_key 1 and checks that it goes foreground as notification
 * 1 showing the record_paused text. It then replays that notification's swipe intent, which must
 * carry action_key 4, and checks that the service leaves the foreground and stops itself.
 */
package com.solvavan.superrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.liuyun.record.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import app.recorder.core.VoiceRecorder;
import app.recorder.support.NotificationHelper;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderServiceTest {

    @Test
    public void action1GoesForegroundAndTheSwipeSendsAction4Back() {
        // Clears the static VoiceRecorder.instance so that nothing another test left there carries
        // into this one.
        VoiceRecorder.instance = null;
        // as the recording page does before it leaves
        VoiceRecorder.getInstance().notificationHelper = new NotificationHelper();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioRecorderService.class)
                .putExtra("action_key", 1);
        ServiceController<AudioRecorderService> controller =
                Robolectric.buildService(AudioRecorderService.class, intent).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());
        Notification notification = service.getLastForegroundNotification();
        assertEquals(1, service.getLastForegroundNotificationId());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.record_paused),
                notification.extras.getString(Notification.EXTRA_TEXT));

        // getSavedIntent reads the Intent wrapped by the delete PendingIntent, which the system
        // sends when the user swipes the notification away.
        Intent swipe = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals(4, swipe.getIntExtra("action_key", 0));
        controller.withIntent(swipe).startCommand(0, 2);
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
    }
}
