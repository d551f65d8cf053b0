/*
 * choose() reaches finish() exactly once. For a WAV path this happens immediately on the caller's
 * thread; otherwise it happens after a background thread has run VideoEditor. finish() passes the
 * flags and the path to the listener, then calls onDismiss.
 */
package app.recorder.main.helper.audio;

import android.app.Dialog;

import com.lansosdk.videoeditor.VideoEditor;
import com.solvavan.superrecorder.App;

import app.common.task.TaskHandler;
import app.util.ViewUtils;

import java.io.File;

/**
 * Picks the PCM file an export reads, behind dialog: a WAV recording is taken as it is, anything
 * else is decoded into a WAV in the cache first. Setting cancelled stops the decoding.
 */
public class FileChooser {

    public interface FileChooserListener {
        void onDismiss();

        void onFileChosen(boolean isExisting, boolean isCancelled, String path);
    }

    /**
     * Written by other code and read by the progress callback and by finish(), hence volatile.
     */
    public volatile boolean cancelled;
    public final Dialog dialog;
    public final FileChooserListener listener;

    public FileChooser(Dialog dialog, FileChooserListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    // The listener hears on the main thread; a failed decoding gives a null path.
    public void choose(String path) {
        // Case-insensitive, so rec.WAV is also used directly and reported as existing.
        if (path.toLowerCase().endsWith(".wav")) {
            finish(true, path);
            return;
        }
        String out = new File(App.context.getCacheDir(), ViewUtils.stripExtension(path) + ".wav").getAbsolutePath();
        new Thread(() -> {
            VideoEditor editor = new VideoEditor();
            // Progress arrives on the main thread, where a cancel is seen.
            editor.setOnProgessListener((e, percent) -> {
                if (cancelled) {
                    e.cancel();
                }
            });
            // Blocks this thread until the conversion ends or is cancelled, at volume 1f.
            String result = editor.executeAudioVolume(path, out, 1f);
            TaskHandler.getHandler().post(() -> finish(false, result));
        }).start();
    }

    public void finish(boolean isExisting, String path) {
        // cancelled is read at this point, so the flag is reported even when the cancel came after
        // the conversion finished.
        listener.onFileChosen(isExisting, cancelled, path);
        listener.onDismiss();
    }
}
