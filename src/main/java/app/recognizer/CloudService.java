/*
 * Talks to the account service through HTTP form posts, each returning a JSONObject or null, and
 * keeps the signed-in state as public fields on one lazily built instance. Network calls run on a
 * single-thread executor, and their results are posted to the main thread through TaskHandler,
 * where the fields are updated and the callbacks run. Sign-in goes through updateToken, which
 * fills openId, the account fields and a saved token. init reloads the account at construction,
 * and sendDurationLog reports usage and refreshes balance from each reply.
 */
package app.recognizer;

import android.text.TextUtils;
import android.util.Log;

import com.liuyun.record.R;
import com.solvavan.superrecorder.App;
import com.solvavan.superrecorder.dao.data.SpeechOnlineHistory;
import com.solvavan.superrecorder.helper.MyDatabase;

import org.json.JSONObject;

import app.common.task.TaskHandler;
import app.recorder.main.core.recognizer.AuthRefreshHandler;
import app.recorder.support.SettingsStore;
import app.util.ViewUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Client of the app's own account service: sign-in, access tokens, the balance in ms and the
 * time it grants per 15 s chunk. Requests run on executor; callbacks arrive on the main thread.
 */
public class CloudService {

    public interface RefreshCallback {
        void onSuccess(TokenInfo token);

        void onFailure(int code);
    }

    public interface TimeCallback {
        // Below 0: stop now.
        void onRemainingTime(long remaining);

        void onSuccess(long expireMs);

        void onFailure(long expireMs);
    }

    public interface TokenCallback {
        void onSuccess(TokenInfo token);

        // 2016: balance too low, 2005: no paid account.
        void onFail(int code);
    }

    public static class TokenInfo {
        public String accessToken;
        // Epoch ms.
        public long expirationTime;
    }

    public static CloudService instance;

    // The paid account; null when there is none.
    public String account;
    public String subscription;
    public String openId;
    public TokenInfo token;
    public String serverClientId;
    public boolean resignRequired;
    public long balance;
    // Base address of the service, from the settings.
    public String client;
    public Executor executor = Executors.newSingleThreadExecutor();

    public static CloudService getInstance() {
        if (instance == null) {
            instance = new CloudService();
        }
        return instance;
    }

    public CloudService() {
        SettingsStore store = SettingsStore.getInstance();
        client = store.getServerUrl();
        if (!TextUtils.isEmpty(store.getOnlineId())) {
            openId = store.getOnlineId();
            // Its expiry is not stored, so the token counts as expired and is refreshed before use.
            token = new TokenInfo();
            token.accessToken = store.getOnlineToken();
        }
        init();
    }

    // Loads the signed-in account and its balance; false when no one is signed in.
    public boolean init() {
        if (openId == null) {
            return false;
        }
        TreeMap<String, String> params = new TreeMap<>();
        params.put("open_id", openId);
        // The reply is applied on the main thread, so account, subscription and balance are only
        // written there. A failed call leaves them as they were.
        executor.execute(() -> {
            JSONObject reply = call("account", params);
            if (reply != null) {
                TaskHandler.getHandler().post(() -> readAccount(reply));
            }
        });
        return true;
    }

    public void readAccount(JSONObject reply) {
        account = reply.optString("account", null);
        subscription = reply.optString("subscription", null);
        balance = reply.optLong("balance");
    }

    public boolean isAvailable() {
        // 15000 ms is one 15 s chunk, so a balance of 14,999 ms already makes the service
        // unavailable.
        return openId != null && account != null && balance >= 15000L;
    }

    public boolean isTokenValid() {
        return token != null && token.expirationTime > System.currentTimeMillis();
    }

    public long getBalance() {
        return balance;
    }

    public CharSequence getBalanceText() {
        // Shows whole minutes rounded down, so 150,000 ms becomes 2.
        return balance / 60000 + " " + ViewUtils.getString(R.string.minutes);
    }

    // Posts the parameters as a form; the JSON reply, or null when the service cannot be reached.
    public JSONObject call(String action, Map<String, String> params) {
        try {
            // Params are sent in the map's iteration order, which for the TreeMaps used here is
            // sorted by key. Only values are URL-encoded, and a null value is sent as the text
            // null.
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            // Setting doOutput makes HttpURLConnection send the form body as a POST.
            HttpURLConnection connection = (HttpURLConnection) new URL(client + "/" + action).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter makes next() return the whole body. An empty body makes next()
                // throw, and that ends in the catch below, like an HTTP error status or bad JSON
                // does.
                return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            Log.e("STT_ERR", action + " failed", e);
            return null;
        }
    }

    public void request(String action, TreeMap<String, String> params, AuthRefreshHandler handler) {
        executor.execute(() -> {
            JSONObject reply = call(action, params);
            // handler receives the reply on the main thread, even when it is null.
            TaskHandler.getHandler().post(() -> handler.onReply(reply));
        });
    }

    // Takes the token from a reply and stores it with the signed-in id.
    public TokenInfo saveToken(JSONObject reply) {
        TokenInfo info = new TokenInfo();
        info.accessToken = reply.optString("token");
        // A missing expired_time gives 0, which isTokenValid treats as already expired.
        info.expirationTime = reply.optLong("expired_time");
        token = info;
        // openId has to be set before this call, because it is stored alongside the token.
        SettingsStore.getInstance().saveOnlineAccount(openId, info.accessToken);
        return info;
    }

    public void saveHistory(SpeechOnlineHistory history) {
        MyDatabase.getInstance(App.context).speechOnlineHistoryDao().insert(history);
    }

    /**
     * Reports one chunk (state 1 or 2) or the end of a session (3, 4). The reply tells how long the
     * session may run from its start, and a negative remaining time when the balance is used up.
     */
    public void sendDurationLog(SpeechOnlineHistory history, TimeCallback callback, boolean async) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("open_id", history.open_id);
        params.put("order_id", history.order_id);
        params.put("device_id", history.device_id);
        params.put("consume_id", history.consume_id);
        params.put("pack_id", history.pack_id);
        params.put("status", String.valueOf(history.status));
        params.put("start", String.valueOf(history.start));
        params.put("duration", String.valueOf(history.duration));
        // When async, the request runs on the executor. Otherwise it runs on the caller's thread
        // and blocks it for the whole request.
        Runnable send = () -> {
            JSONObject reply = call("duration_log", params);
            // Results always come back on the main thread. balance keeps its old value when the
            // reply lacks one. With no reply the callback only gets onFailure(0). A reply always
            // brings onRemainingTime first, then onSuccess for code 0 or onFailure for any other
            // code.
            TaskHandler.getHandler().post(() -> {
                if (reply != null) {
                    balance = reply.optLong("balance", balance);
                }
                if (callback == null) {
                    return;
                }
                if (reply == null) {
                    callback.onFailure(0);
                    return;
                }
                callback.onRemainingTime(reply.optLong("remaining"));
                if (reply.optInt("code") == 0) {
                    callback.onSuccess(reply.optLong("expire"));
                } else {
                    callback.onFailure(reply.optLong("expire"));
                }
            });
        };
        if (async) {
            executor.execute(send);
        } else {
            send.run();
        }
    }

    // Trades a sign-in code for the user's id, account and token.
    public void updateToken(String code, TokenCallback callback) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("code", code);
        executor.execute(() -> {
            JSONObject reply = call("sign_in", params);
            TaskHandler.getHandler().post(() -> {
                // -1 stands for no reply or no code in it, so onFail can receive -1 as well as
                // service codes.
                int result = reply == null ? -1 : reply.optInt("code", -1);
                if (result != 0) {
                    callback.onFail(result);
                    return;
                }
                openId = reply.optString("open_id");
                readAccount(reply);
                callback.onSuccess(saveToken(reply));
            });
        });
    }
}
