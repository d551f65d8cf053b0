/*
 * Keeps the list of local recognizer models in memory. The constructor fills it from the database
 * and fetchModes() from the model server, and showModes() merges each batch on the main thread.
 * download() fetches one model's zip, unpacks it into the model's path and stores the end state.
 * Progress goes to engineCallback, while idle and error notices go to listeners. The chosen model
 * is kept in source, and its database id in the local_model_id preference, from which showModes()
 * restores it.
 */
package app.recorder.main.core.local;

import com.liuyun.record.R;
import com.solvavan.superrecorder.App;
import com.solvavan.superrecorder.dao.RecognizerModeDao;
import com.solvavan.superrecorder.dao.data.RecognizerMode;
import com.solvavan.superrecorder.helper.MyDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.task.TaskHandler;
import app.recognizer.EngineCallback;
import app.recognizer.ResultListener;
import app.recognizer.SpeechSource;
import app.recorder.support.SettingsStore;
import app.util.ViewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The local recognizer's models: RecognizerMode rows in the database, listed and downloaded from
 * the model server, and the chosen one, whose directory the local recognizer loads. Database and
 * network work runs on executor; listeners and the callback hear back on the main thread.
 */
public class SpeechProvider {
    // RecognizerMode.state
    public static final int STATE_NONE = 0;
    /**
     * Held only in memory while bytes arrive. The database is updated once, with READY or NONE,
     * when the download ends.
     */
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_READY = 2;

    public static SpeechProvider instance;
    public final ArrayList<ResultListener> listeners = new ArrayList<>();
    /**
     * Only grows. showModes() adds rows it has not seen and never replaces one, so the objects a
     * download updates stay the ones shown.
     */
    public final ArrayList<RecognizerMode> modes = new ArrayList<>();
    /**
     * A single thread, so fetches and downloads never overlap and run in the order they were asked
     * for.
     */
    public final Executor executor = Executors.newSingleThreadExecutor();
    public EngineCallback engineCallback;
    /**
     * Null until a ready model is chosen or restored.
     */
    public RecognizerMode source;

    public static SpeechProvider getInstance() {
        if (instance == null) {
            instance = new SpeechProvider();
        }
        return instance;
    }

    public SpeechProvider() {
        // Posts the stored rows with no error, so listeners also get onIdle once the load ends.
        executor.execute(() -> {
            List<RecognizerMode> rows = dao().getAll();
            TaskHandler.getHandler().post(() -> showModes(rows, null));
        });
    }

    public RecognizerModeDao dao() {
        return MyDatabase.getInstance(App.context).recognizerModeDao();
    }

    // Adds the rows not shown yet (a row being downloaded keeps its object) and finds the saved choice.
    public void showModes(List<RecognizerMode> rows, String error) {
        // The preference holds the database id, compared with mode.id. Rows are matched against
        // the list by modeId.
        long chosen = SettingsStore.getInstance().prefs.getLong("local_model_id", 0);
        for (RecognizerMode mode : rows) {
            if (find(modes, mode.modeId) == null) {
                modes.add(mode);
                // A saved choice that is not READY, such as a model whose download failed, is not
                // restored.
                if (mode.id == chosen && mode.state == STATE_READY) {
                    source = mode;
                    notifySource();
                }
            }
        }
        // Runs even when nothing was added, so every load or fetch ends with onIdle.
        notifyIdle(error);
    }

    // Adds the models the server lists that are not stored yet.
    public void fetchModes() {
        executor.execute(() -> {
            // Starts from the stored rows, so models already known are not inserted again.
            List<RecognizerMode> rows = dao().getAll();
            String error = null;
            try (Scanner in = new Scanner(new URL(getServerUrl() + "/models").openStream(), "UTF-8")) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body.
                JSONArray list = new JSONArray(in.useDelimiter("\\A").next());
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    int modeId = item.getInt("modeId");
                    if (find(rows, modeId) == null) {
                        // Each model gets its own folder, models/<modeId>, under the app's files
                        // dir; download() unpacks into it.
                        File dir = new File(App.context.getFilesDir(), "models/" + modeId);
                        RecognizerMode mode = new RecognizerMode(modeId, dir.getAbsolutePath(), item.getString("title"),
                                item.getInt("versionCode"), item.getString("versionName"), item.getLong("size"), STATE_NONE);
                        // The row id from the insert is what setMode() later stores.
                        mode.id = dao().insert(mode);
                        rows.add(mode);
                    }
                }
            } catch (IOException | JSONException e) {
                // Rows inserted before the failure are still shown below, together with the
                // message.
                error = ViewUtils.getString(R.string.stt_model_list_failed);
            }
            // error is reassigned above, so the lambda needs this final copy.
            String message = error;
            TaskHandler.getHandler().post(() -> showModes(rows, message));
        });
    }

    public static RecognizerMode find(List<RecognizerMode> rows, int modeId) {
        for (RecognizerMode mode : rows) {
            if (mode.modeId == modeId) return mode;
        }
        return null;
    }

    public String getServerUrl() {
        return SettingsStore.getInstance().prefs.getString("model_server_url", "http://127.0.0.1:8791");
    }

    // Fetches the model's archive and unpacks it into mode.path; currentSize follows the bytes read.
    public void download(RecognizerMode mode) {
        // Marked before queuing, so the UI shows the download at once even while it waits behind
        // other executor work.
        mode.state = STATE_DOWNLOADING;
        mode.currentSize = 0;
        notifyMode(mode);
        executor.execute(() -> {
            File dir = new File(mode.path);
            // The zip sits beside the model folder, for example 7.zip next to 7, and is deleted
            // whatever the outcome.
            File archive = new File(dir.getParentFile(), mode.modeId + ".zip");
            String error = null;
            try {
                dir.getParentFile().mkdirs();
                try (InputStream in = new URL(getServerUrl() + "/models/" + mode.modeId).openStream();
                     OutputStream out = new FileOutputStream(archive)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        // currentSize grows on the executor thread, and each chunk of up to 8192
                        // bytes posts a progress notice.
                        mode.currentSize += n;
                        TaskHandler.getHandler().post(() -> notifyMode(mode));
                    }
                }
                unzip(archive, dir);
                // The state becomes READY only after the whole archive is unpacked. An IOException
                // from the network or the unzip returns the model to NONE.
                mode.state = STATE_READY;
            } catch (IOException e) {
                mode.state = STATE_NONE;
                error = ViewUtils.getString(R.string.stt_download_failed);
            }
            archive.delete();
            dao().update(mode);
            String message = error;
            TaskHandler.getHandler().post(() -> {
                notifyMode(mode);
                notifyIdle(message);
            });
        });
    }

    /**
     * Writes each entry under dir at its own relative path, creating folders as needed.
     * FileOutputStream overwrites any file that is already there.
     */
    public static void unzip(File archive, File dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    public void setEngineCallback(EngineCallback callback) {
        engineCallback = callback;
    }

    public SpeechSource getSource() {
        return source;
    }

    // The chosen model (null: none), kept for the next start.
    public void setMode(RecognizerMode mode) {
        source = mode;
        // Stores 0 for no choice; apply() writes in the background.
        SettingsStore.getInstance().prefs.edit().putLong("local_model_id", mode == null ? 0 : mode.id).apply();
        notifySource();
    }

    public void notifySource() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onSpeechSourceChanged(source);
        }
    }

    public void notifyMode(RecognizerMode mode) {
        if (engineCallback != null) {
            engineCallback.onModeChanged(mode);
        }
    }

    /**
     * Each listener gets the error as text first, then onIdle.
     */
    public void notifyIdle(String error) {
        for (int i = 0; i < listeners.size(); i++) {
            if (error != null) {
                listeners.get(i).onTextReceived(error);
            }
            listeners.get(i).onIdle();
        }
    }
}
