package app.adapter;

import app.util.ViewUtils;

import com.liuyun.record.R;

import app.common.task.TaskHandler;

import app.dialog.Callback;
import app.recorder.core.TagManager;

/**
 * Result handler for the tag rename dialog. position is fixed when the dialog is opened.
 */
public class RenameCallback implements Callback {
    public final int position;
    public final TagListAdapter adapter;

    public RenameCallback(TagListAdapter adapter, int position) {
        this.position = position;
        this.adapter = adapter;
    }

    @Override
    public void onResult(Object obj) {
        String name = (String) obj;
        TagManager manager = TagManager.getInstance();
        String checkedName = manager.sanitizeName(name);
        boolean success;
        // A null from sanitizeName rejects the name. Nothing is changed or saved, and the failure
        // message is shown.
        if (checkedName == null) {
            success = false;
        } else {
            TagManager.Tag tag = manager.tags.get(position);
            if (tag != null) {
                tag.name = checkedName;
                // tagNames keeps its entry under the same key with the new name. The save still
                // runs even if no tag was found.
                manager.tagNames.put(tag.key, tag.name);
            }
            TaskHandler.sendEmpty(manager, 2);
            // An open tag picker shows the new name.
            manager.notifyListeners();
            success = true;
        }
        int id;
        if (success) {
            adapter.notifyItemChanged(position);
            id = R.string.save_success;
        } else {
            id = R.string.dialog_rename_fail;
        }
        ViewUtils.showToast(id);
    }

    @Override
    public void onCancel() {

    }
}
