package app.listener;

import com.solvavan.superrecorder.activity.AudioPlayActivity;

import app.recorder.core.RecordItemWrapper;
import app.recorder.core.RecordManager;
import app.dialog.Callback;

/**
 * Renames one saved record of the activity's item and refreshes every view showing that row.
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
        String newTitle = (String) result;
        RecordItemWrapper recordItem = activity.recordItem;
        // The position must still index the same item as when the dialog opened.
        recordItem.records.items.get(position).rename(newTitle);
        // Save before notifying so observers that reload read the new title.
        recordItem.save();
        RecordManager.getInstance().notifyItemChanged(position);
        activity.listAdapter.notifyItemChanged(position);
    }
}
