package app.listener;

import com.solvavan.superrecorder.activity.RecorderActivity;

import app.dialog.Callback;

public class ItemTagCallback implements Callback {
    public final RecorderActivity activity;
    public final int position;

    public ItemTagCallback(RecorderActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onCancel() {
    }

    /**
     * The label renames the mark at this position, then only that row is rebound.
     */
    @Override
    public void onResult(Object label) {
        activity.voiceRecorder.renameMark(position, (String) label);
        activity.pointAdapter.notifyItemChanged(position);
    }
}
