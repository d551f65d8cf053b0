/*
 * Wraps an Activity for runtime permissions: requestPermissions asks only for permissions not yet
 * granted and remembers the request code, which ensurePermissions later passes when sending the
 * user to a settings page.
 */
package app.recorder.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    public Activity activity;
    public int requestCode;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true at once when every permission is granted, an empty array included; otherwise it
     * requests just the missing ones and returns false, and the outcome arrives in the activity's
     * permission-result callback.
     */
    public boolean requestPermissions(String[] permissions, int requestCode) {
        List<String> need = new ArrayList<>();
        for (String s : permissions) {
            if (ContextCompat.checkSelfPermission(activity, s) != PackageManager.PERMISSION_GRANTED) {
                need.add(s);
            }
        }
        if (need.size() == 0) {
            return true;
        }
        String[] perms = need.toArray(new String[0]);
        this.requestCode = requestCode;
        ActivityCompat.requestPermissions(activity, perms, requestCode);
        return false;
    }

    /*
    无法再弹框申请权限时打开应用设置页
     */
    public boolean ensurePermissions(String[] permissions) {
        for (String perm : permissions) {
            // The rationale check is false when the user chose not to be asked again and also
            // before the first request; the first such permission sends the user to
            // BackgroundStartHelper's page or, if that fails, to app details settings, and returns
            // false.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                if (!BackgroundStartHelper.openPermissionPage(activity, requestCode)) {
                    try {
                        String pkg = "package:" + activity.getPackageName();
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse(pkg));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        }
        return true;
    }

    public static boolean hasAllPermissions(Context context, String[] permissions) {
        List<String> need = new ArrayList<>();
        for (String s : permissions) {
            if (ContextCompat.checkSelfPermission(context, s) != PackageManager.PERMISSION_GRANTED) {
                need.add(s);
            }
        }
        return need.size() == 0;
    }
}
