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
        // The export goes to a new ".aac" file beside the source, so "a.mp3" gives "a.aac", and
        // never over the source, whichever file it reads.
        activity.outputPath = ViewUtils.getUniqueFile(new File(new File(activity.outputPath).getParent(), ViewUtils.stripExtension(activity.outputPath) + ".aac").getAbsolutePath()).getAbsolutePath();
        if (!TextUtils.isEmpty(path) && (new File(path)).exists()) {
            activity.startExport(path);
        } else {
            activity.startExport(activity.originalPath);
        }
    }
}
