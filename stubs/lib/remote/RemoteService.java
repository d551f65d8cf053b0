// Stands in for the maker's remote app service (device check-in after an ad); this build has no such server.
package lib.remote;

import android.app.Activity;
import android.content.Context;

public class RemoteService {
    public static RemoteService instance;

    public String userId;

    public static RemoteService getInstance() {
        if (instance == null) {
            instance = new RemoteService();
        }
        return instance;
    }

    // Nothing to connect to: the settings are not kept and check() has no server to ask.
    public void init(Context context, String baseUrl, String appId, String version, String deviceId,
                     String appKey, String appId2, String appSecret) {
    }

    public void check(Activity activity) {
    }
}
