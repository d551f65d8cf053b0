/*
 * Cancels a running recovery when its progress dialog is cancelled. It first stops the task's
 * VideoEditor, if one exists, and then cancels the AsyncTask with interruption, so onPostExecute
 * is not run. A null task or one already cancelled is left alone.
 */
package app.recorder.core;

import app.dialog.Callback;

import com.lansosdk.videoeditor.VideoEditor;

public class RecoveryCancelListener implements Callback {
    public final RecordingRecovery owner;

    public RecoveryCancelListener(RecordingRecovery owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object obj) {

    }

    @Override
    public void onCancel() {
        RecordingRecovery.RecoveryTask recoveryTask = owner.recoveryTask; //取消恢复任务
        if (recoveryTask != null && !recoveryTask.isCancelled()) {
            VideoEditor editor = recoveryTask.editor;
            if (editor != null) {
                editor.cancel();
            }
            recoveryTask.cancel(true);
        }
    }
}
