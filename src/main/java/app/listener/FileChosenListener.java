package app.listener;

import android.text.TextUtils;

import app.util.ViewUtils;

import com.solvavan.superrecorder.activity.SetVolumeActivity;

import app.recorder.main.helper.audio.FileChooser;

import java.io.File;

public class FileChosenListener implements FileChooser.FileChooserListener {
    public final SetVolumeActivity activity;

    public FileChosenListener(SetVolumeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onFileChosen(boolean isExisting, boolean isCancelled, String path) {
        // Cancelling does nothing; an empty or nonexistent path exports from the original instead.
        if (isCancelled) {
            return;
        }
        if (!TextUtils.isEmpty(path) && (new File(path)).exists()) {
            // The last four characters are replaced by ".aac", so "a.mp3" becomes "a.aac". The
            // source path must be at least four characters long.
            activity.sourcePath = ViewUtils.getUniqueFile(activity.sourcePath.substring(0, activity.sourcePath.length() - 4) + ".aac").getAbsolutePath();
            activity.startExport(path);
        } else {
            activity.startExport(activity.originalPath);
        }
    }
}
