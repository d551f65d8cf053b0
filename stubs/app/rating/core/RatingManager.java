// Stands in for the rating-prompt service: it never shows a prompt or reports a rating by itself;
// only a test's own call of resultListener gives a result.
package app.rating.core;

import android.app.Activity;
import android.util.Log;

public class RatingManager {

    public interface ResultListener {
        void onResult(int star, boolean google, float point);
    }

    public static RatingManager instance;
    public ResultListener resultListener;

    public static RatingManager getInstance() {
        if (instance == null) {
            instance = new RatingManager();
        }
        return instance;
    }

    /**
     * onInit runs once the service is set up, as the service would call it.
     */
    public void start(Activity activity, String rateKey, Runnable onInit, String channel) {
        Log.d("RatingManager", "start channel=" + channel);
        onInit.run();
    }

    public void check(Activity activity) {
        Log.d("RatingManager", "check " + activity.getLocalClassName());
    }
}
