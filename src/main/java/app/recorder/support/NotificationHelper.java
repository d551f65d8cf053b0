/*
 * Posts the app's notifications on one channel: showRecordingNotification makes a recording
 * service a foreground service with a status notification, and showPermissionNotification posts an
 * ongoing alert that opens the background-start permission page. The constructor registers the
 * channel on API 26 and later and keeps the NotificationManager the permission notification uses,
 * so an instance must exist before either is shown. The static methods report whether
 * notifications may be posted and whether the API level calls for a foreground service.
 */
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
import android.os.Build;

import app.util.ViewUtils;

import com.solvavan.superrecorder.App;
import com.solvavan.superrecorder.service.AudioRecorderService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.liuyun.record.R;

import java.lang.reflect.InvocationTargetException;

public class NotificationHelper {

    /**
     * Used for the channel registration and by both builders; they must match, or notifications on
     * API 26 and later have no channel to appear on.
     */
    public static final String CHANNEL_ID = "srr_recorder";
    public final String appName;
    public final String shortcutLabel;
    public NotificationManager notificationManager;

    /**
     * From API 24 this asks NotificationManagerCompat; below that it reads the notification app-op
     * of this uid and package through reflection on AppOpsManager.
     */
    public static boolean canPostNotifications(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        boolean enabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            enabled = manager.areNotificationsEnabled();
        } else {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            try {
                // 低版本通过反射检查通知权限
                Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                // Any mode other than AppOpsManager.MODE_ALLOWED reports notifications as blocked.
                if ((Integer) appOpsClass.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                        .invoke(appOps,
                                (Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class),
                                uid, pkg) != AppOpsManager.MODE_ALLOWED) {
                    return false;
                }
            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException
                    | InvocationTargetException | IllegalAccessException | RuntimeException e) {
            }
            // Reached when the op is allowed and also when any reflective step threw, so both
            // cases report notifications as enabled.
            enabled = true;
        }
        return enabled;
    }

    // From API 26 a page in the background is stopped soon: recording there needs the service.
    public static boolean isNeedStartService(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Takes the channel name and description from string resources and uses App.context, so the
     * application context must already be set; registering an existing channel id again keeps
     * settings the user changed.
     */
    public NotificationHelper() {
        appName = ViewUtils.getString(R.string.app_name);
        shortcutLabel = ViewUtils.getString(com.liuyun.record.R.string.shortcut_start_recorder);
        notificationManager = (NotificationManager)App.context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, appName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(shortcutLabel);
            channel.setShowBadge(false);
            // This replaces the high importance passed to the constructor, so the channel is
            // created at default importance.
            channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Calls startForeground with id 1 on the given service; calling again with another isRecording
     * value replaces the text of that same notification.
     */
    public void showRecordingNotification(Service service, boolean isRecording, Intent intent) {

        if (intent == null) intent = new Intent();
        // With request code 1 and FLAG_UPDATE_CURRENT, each call updates the extras of the earlier
        // PendingIntent instead of making a second one.
        PendingIntent contentIntent = PendingIntent.getActivity(App.context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID);
        builder.setSmallIcon(com.liuyun.record.R.drawable.icon_small_notify);
        builder.setLargeIcon(BitmapFactory.decodeResource(
                service.getResources(), com.liuyun.record.R.mipmap.ic_launcher_round));
        builder.setWhen(System.currentTimeMillis());
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(false);
        builder.setShowWhen(false);
        // No sound: the default stream with notification attributes.
        builder.setSound(null);
        builder.setContentIntent(contentIntent);
        builder.setContentTitle(ViewUtils.getString(R.string.app_name));
        builder.setContentText(ViewUtils.getString(isRecording ? com.liuyun.record.R.string.audio_recording : com.liuyun.record.R.string.record_paused));
        // Swiping the notification away sends this intent to AudioRecorderService with action_key
        // 4.
        Intent dismissIntent = new Intent(App.context, AudioRecorderService.class);
        dismissIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dismissIntent.putExtra("action_key", 4);
        PendingIntent deleteIntent = PendingIntent.getService(App.context, 4, dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setDeleteIntent(deleteIntent);

        service.startForeground(1, builder.build());
    }

    /**
     * Posts an ongoing, maximum-priority notification whose tap and full-screen intent both open
     * the page from BackgroundStartHelper.getPermissionIntent.
     */
    public void showPermissionNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(com.liuyun.record.R.drawable.icon_small_notify);
        builder.setLargeIcon(BitmapFactory.decodeResource(
                context.getResources(), com.liuyun.record.R.mipmap.ic_launcher_round));
        builder.setWhen(System.currentTimeMillis());
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_MAX);
        Intent permissionIntent = BackgroundStartHelper.getPermissionIntent(context);
        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Code 2 is both the PendingIntent request code and the notification id, so a repeated
        // call updates the one notification.
        int code = 2;
        PendingIntent intent = PendingIntent.getActivity(context, code, permissionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String notificationTitle = context.getString(com.liuyun.record.R.string.dialog_permission_title);
        String notificationMessage = context.getString(com.liuyun.record.R.string.background_start_permissions);
        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationMessage);
        builder.setContentIntent(intent);
        builder.setAutoCancel(false);
        builder.setFullScreenIntent(intent, true);
        // This later call overrides the setAutoCancel(false) above, so a tap dismisses the
        // notification.
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        notificationManager.notify(null, code, notification);
    }
}
