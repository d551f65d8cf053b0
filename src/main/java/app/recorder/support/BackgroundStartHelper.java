/*
 * Builds the intent for the settings screen where the user lets the app start in the background.
 * getMakerIntent gives a maker-specific action for one manufacturer only. The other two methods
 * both check that some installed activity resolves that intent: getPermissionIntent falls back to
 * the app's system details page, while openPermissionPage returns false and leaves the fallback to
 * its caller.
 */
package app.recorder.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The phone maker's page where the user allows starting in the background. Makers without such a
 * page get the app's details page.
 */
public class BackgroundStartHelper {

    // The maker's own permission page, or null where the maker has none that we know.
    public static Intent getMakerIntent(Context context) {
        // Build.MANUFACTURER is compared ignoring case, so any capitalization of that one maker's
        // name matches; every other device gets null.
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.putExtra("extra_pkgname", context.getPackageName());
            return intent;
        }
        return null;
    }

    public static Intent getPermissionIntent(Context context) {
        Intent intent = getMakerIntent(context);
        // A null from resolveActivity means no installed activity handles the maker action, so the
        // details page is used instead of an intent that could not be started.
        if (intent == null || intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
        }
        return intent;
    }

    /**
     * Opens the maker's page for a result. False when there is none, so the caller can fall back
     * to the app's details page.
     */
    public static boolean openPermissionPage(Activity activity, int requestCode) {
        Intent intent = getMakerIntent(activity);
        if (intent == null || intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivityForResult(intent, requestCode);
        return true;
    }
}
