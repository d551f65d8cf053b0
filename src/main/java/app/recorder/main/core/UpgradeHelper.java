/*
 * Both calls run CloudService.call on the service's executor and handle the reply on the main
 * thread. refreshConfig() stores server_client_id on the service. checkUpgrade() sends the
 * installed version code and the language, and shows an UpgradeDialog when the reply names a
 * higher version code; confirming the dialog opens the reply's url.
 */
package app.recorder.main.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.liuyun.record.R;
import com.solvavan.superrecorder.App;

import org.json.JSONObject;

import app.common.task.TaskHandler;
import app.dialog.Callback;
import app.dialog.UpgradeDialog;
import app.recognizer.CloudService;
import app.util.ViewUtils;

import java.util.TreeMap;

/**
 * Asks the app's server for a newer version and for the config (the sign-in client id).
 */
public class UpgradeHelper {
    // The language the server writes its upgrade notes in.
    public static String language = "en";

    public static void updateLanguage(String language) {
        UpgradeHelper.language = language;
    }

    public static void refreshConfig() {
        CloudService service = CloudService.getInstance();
        service.executor.execute(() -> {
            JSONObject reply = service.call("config", new TreeMap<>());
            if (reply != null) {
                // A null reply keeps the current id, while a reply without the key sets it to
                // null.
                TaskHandler.getHandler().post(() -> service.serverClientId = reply.optString("server_client_id", null));
            }
        });
    }

    // A manual check also says when there is nothing newer or the server cannot be reached.
    public void checkUpgrade(Activity activity, boolean manual) {
        CloudService service = CloudService.getInstance();
        // Read before the call, so the comparison below uses the same number that was sent.
        int versionCode = App.instance.getVersionCode();
        TreeMap<String, String> params = new TreeMap<>();
        params.put("version_code", String.valueOf(versionCode));
        params.put("language", language);
        service.executor.execute(() -> {
            JSONObject reply = service.call("upgrade", params);
            TaskHandler.getHandler().post(() -> {
                // optInt gives 0 for a missing version_code, so such a reply never counts as
                // newer.
                if (reply != null && reply.optInt("version_code") > versionCode) {
                    UpgradeDialog dialog = new UpgradeDialog(activity, reply.optString("version_name"),
                            reply.optString("message"), !reply.optBoolean("force"));
                    dialog.callback = new Callback() {
                        @Override
                        public void onResult(Object result) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reply.optString("url"))));
                        }

                        @Override
                        public void onCancel() {
                        }
                    };
                    dialog.show();
                } else if (manual) {
                    // A null reply means the server could not be reached. Otherwise the installed
                    // version is the latest.
                    ViewUtils.showToast(reply == null ? R.string.net_error : R.string.upgrade_latest);
                }
            });
        });
    }
}
