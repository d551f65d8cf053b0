package app.recorder.support;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.Build;
import android.util.SparseLongArray;

import c.t.z;

import com.solvavan.superrecorder.App;
import com.solvavan.superrecorder.service.AudioRecorderService;
import com.umeng.umzid.R;

import d.c.a.b.a.p;

import java.lang.reflect.InvocationTargetException;

public class NotificationHelper {

    public static final String CHANNEL_ID = "srr_recorder";
    public final String appName;
    public final String shortcutLabel;
    public NotificationManager notificationManager;

    /**
     * From API 24 the framework answer is used. Below that, the app op is read by reflection, and
     * any reflection failure counts as enabled.
     */
    public static boolean canPostNotifications(Context context) {
        c.h.a.i manager = new c.h.a.i(context);
        boolean enabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            enabled = manager.b.areNotificationsEnabled();
        } else {
            AppOpsManager appOps = (AppOpsManager) manager.a.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = manager.a.getApplicationInfo();
            String pkg = manager.a.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            try {
                // 低版本通过反射检查通知权限
                Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                // Any mode other than 0, AppOpsManager.MODE_ALLOWED, reports notifications as
                // blocked.
                if ((Integer) appOpsClass.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                        .invoke(appOps,
                                (Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class),
                                uid, pkg) != 0) {
                    return false;
                }
            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException
                    | InvocationTargetException | IllegalAccessException | RuntimeException e) {
            }
            // Reached when the op is allowed and also when reflection threw.
            enabled = true;
        }
        return enabled;
    }

    public NotificationHelper() {
        appName = z.a(R.string.app_name);
        shortcutLabel = z.a(com.liuyun.record.R.string.shortcut_start_recorder);
        notificationManager = (NotificationManager)App.context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The channel is built as HIGH but lowered to DEFAULT
        // before registration, so DEFAULT is what gets registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, appName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(shortcutLabel);
            channel.setShowBadge(false);
            channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        new SparseLongArray();
    }

    /**
     * Runs service in the foreground under notification id 1. Repeated calls replace that same
     * notification, with text chosen by isRecording.
     */
    public void showRecordingNotification(Service service, boolean isRecording, Intent intent) {

        if (intent == null) intent = new Intent();
        // Request code 1 combined with FLAG_UPDATE_CURRENT replaces the extras of any earlier
        // pending intent that uses the same code.
        PendingIntent contentIntent = PendingIntent.getActivity(App.context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        c.h.a.f_2 builder = new c.h.a.f_2(service, CHANNEL_ID);
        builder.O.icon = com.liuyun.record.R.drawable.icon_small_notify;
        builder.a(BitmapFactory.decodeResource(
                service.getResources(), com.liuyun.record.R.mipmap.ic_launcher_round));
        builder.O.when = System.currentTimeMillis();
        builder.a(true);
        builder.a(Notification.FLAG_AUTO_CANCEL, false);
        builder.m = false;
        builder.O.sound = null;
        builder.O.audioStreamType = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.O.audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
        }
        builder.f = contentIntent;
        builder.b(z.a(R.string.app_name));
        builder.a(z.a(isRecording ? com.liuyun.record.R.string.audio_recording : com.liuyun.record.R.string.record_paused));
        // Dismissing the notification sends action_key 4 to AudioRecorderService. Request code 4
        // keeps this pending intent separate from the content intent, which uses code 1.
        Intent dismissIntent = new Intent(App.context, AudioRecorderService.class);
        dismissIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dismissIntent.putExtra("action_key", 4);
        PendingIntent deleteIntent = PendingIntent.getService(App.context, 4, dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.O.deleteIntent = deleteIntent;

        service.startForeground(1, builder.a());
    }

    /**
     * Posted under id 2, the same number as its request code. Posting again replaces the earlier
     * one.
     */
    public void showPermissionNotification(Context context) {
        c.h.a.f_2 builder = new c.h.a.f_2(context, CHANNEL_ID);
        builder.O.icon = com.liuyun.record.R.drawable.icon_small_notify;
        builder.a(BitmapFactory.decodeResource(
                context.getResources(), com.liuyun.record.R.mipmap.ic_launcher_round));
        builder.O.when = System.currentTimeMillis();
        builder.a(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.a(Notification.FLAG_ONGOING_EVENT, true);
        builder.l = Notification.PRIORITY_MAX;
        Intent serviceIntent = p.a.b.a(context);
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int code = 2;
        PendingIntent intent = PendingIntent.getActivity(context, code, serviceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String notificationTitle = context.getString(com.liuyun.record.R.string.dialog_permission_title);
        String notificationMessage = context.getString(com.liuyun.record.R.string.background_start_permissions);
        builder.b(notificationTitle);
        builder.a(notificationMessage);
        builder.f = intent;
        builder.a(Notification.FLAG_AUTO_CANCEL, false);
        builder.g = intent;
        builder.a(Notification.FLAG_HIGH_PRIORITY, true);
        builder.a(Notification.FLAG_AUTO_CANCEL, true);
        Notification build = builder.a();
        notificationManager.notify(null, code, build);
    }
}
