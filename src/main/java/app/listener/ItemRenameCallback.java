/*
 * Takes the label from a rename dialog and stores it on the mark at the fixed index of the page's
 * record. It saves the record, then notifies the record's row in RecordManager and the mark's row
 * in this page's list.
 */
package app.listener;

import com.solvavan.superrecorder.activity.AudioPlayActivity;

import app.recorder.core.RecordItemWrapper;
import app.recorder.core.RecordManager;
import app.dialog.Callback;

/**
 * Renames one mark of the page's recording, saves the marks and refreshes every view showing them.
 */
public class ItemRenameCallback implements Callback {
    public final AudioPlayActivity activity;
    public final int position;

    public ItemRenameCallback(AudioPlayActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onResult(Object result) {
        // The cast expects a String, and the label is stored as given, even when empty.
        String newTitle = (String) result;
        RecordItemWrapper recordItem = activity.recordItem;
        recordItem.entry.marks.get(position).setLabel(newTitle);
        recordItem.save();
        // The record's row is found by looking up its entry's index in RecordManager.
        RecordManager.getInstance().notifyItemChanged(RecordManager.getInstance().indexOfRecord(recordItem.entry));
        activity.listAdapter.notifyItemChanged(position);
    }
}
