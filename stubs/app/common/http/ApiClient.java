// Stands in for the maker's API client: it sends nothing and only logs its set-up and start.
package app.common.http;

import android.app.Activity;
import android.util.Log;

import java.util.Locale;

public class ApiClient {
    public static ApiClient instance;
    public String url;
    public String clientInfo;

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public void init(Activity activity, String url, String appId, String deviceId, Locale locale,
                     String appKey, String channel, String secretKey) {
        this.url = url;
        Log.d("ApiClient", "init " + url + " channel=" + channel + " locale=" + locale);
    }

    public void start(Activity activity) {
        Log.d("ApiClient", "start " + url + " " + clientInfo);
    }
}
