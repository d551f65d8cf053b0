/*
 * Cancels a trim. If a trim task exists and is not already cancelled, it cancels the task's editor
 * when one is present, then the task itself, and the task's thread may be interrupted.
 */
package app.listener;

import com.solvavan.superrecorder.activity.TrimAudioActivity;

import app.dialog.Callback;

public class TrimCancelCallback implements Callback {
    public final TrimAudioActivity activity;

    public TrimCancelCallback(TrimAudioActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        if (activity.trimTask != null && !activity.trimTask.isCancelled()) {
            if (activity.trimTask.editor != null) {
                activity.trimTask.editor.cancel();
            }
            activity.trimTask.cancel(true);
        }
    }

    @Override
    public void onResult(Object result) {

    }
}
