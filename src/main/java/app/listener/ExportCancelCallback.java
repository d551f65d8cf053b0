/*
 * Cancels a volume export: it marks any open file chooser as cancelled and closes its dialog, then
 * stops an export task that is not already cancelled.
 */
package app.listener;

import com.solvavan.superrecorder.activity.SetVolumeActivity;

import app.dialog.Callback;

public class ExportCancelCallback implements Callback {
    public final SetVolumeActivity activity;

    public ExportCancelCallback(SetVolumeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        if (activity.chooser != null) {
            activity.chooser.cancelled = true;
            activity.chooser.dialog.dismiss();
        }
        // The task's editor, when present, is cancelled as well as the task, and the task's thread
        // may be interrupted.
        if (activity.exportTask != null && !activity.exportTask.isCancelled()) {
            if (activity.exportTask.editor != null) {
                activity.exportTask.editor.cancel();
            }
            activity.exportTask.cancel(true);
        }
    }

    @Override
    public void onResult(Object result) {

    }
}
