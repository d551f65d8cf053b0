/*
 * Lists the tags held by TagManager and lets the user rename or delete them from a popup opened by
 * tapping a row. Renaming opens a text dialog whose result is handled by RenameCallback for that
 * row's position. Deleting removes the tag from the manager's list and name map, sends the same
 * TaskHandler message RenameCallback sends to save, notifies the manager's listeners, and updates
 * this list.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.liuyun.record.R;

import app.common.task.TaskHandler;

import app.dialog.BaseDialog;
import app.dialog.TextInputDialog;
import app.recorder.core.TagManager;

import app.util.ViewUtils;

// 标签列表适配器

public class TagListAdapter extends BaseListAdapter<TagListAdapter.TagViewHolder> {
    /**
     * The rows are TagManager's own tags list, so edits made through the manager show here after a
     * notify.
     */
    public TagManager tagManager;
    public Activity activity;

    public TagListAdapter(Activity activity) {
        this.activity = activity;
        tagManager = TagManager.getInstance();
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        // The tag object and position are captured for the click handler when the row is bound, so
        // they hold the values from the most recent bind.
        final TagManager.Tag tag = tagManager.tags.get(position);
        holder.titleView.setText(tag.name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored on the row's more icon even though the whole row opens it;
                // delete has item id 1 and rename id 0.
                PopupMenu helper = new PopupMenu(activity, holder.moreIcon);
                helper.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.delete);
                helper.getMenu().add(Menu.NONE, 0, Menu.NONE, R.string.rename_title);
                helper.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 0:
                                BaseDialog d = new TextInputDialog(activity,
                                        ViewUtils.getString(R.string.rename_title), tag.name);
                                // The callback gets this adapter and the position so it can
                                // refresh just this row after a successful rename.
                                d.callback = new RenameCallback(TagListAdapter.this, position);
                                d.show();
                                break;
                            case 1:
                                TagManager manager = TagManager.getInstance();
                                // Removal is by position; the map entry is then removed by the
                                // tag's key so tags and tagNames stay in step.
                                TagManager.Tag removed = manager.tags.remove(position);
                                if (removed != null) {
                                    manager.tagNames.remove(removed.key);
                                }
                                TaskHandler.sendEmpty(manager, 2);
                                // An open tag picker drops the deleted tag.
                                manager.notifyListeners();
                                notifyItemRemoved(position);
                                // Rows below the removed one are rebound so their click handlers
                                // capture their new, shifted positions.
                                notifyItemRangeChanged(position, getItemCount());
                                break;
                        }
                        return true;
                    }
                });
                helper.show();
            }
        });
    }

    public static class TagViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView moreIcon;

        public TagViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_tag);
            moreIcon = (ImageView) itemView.findViewById(R.id.ic_more);
        }
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TagViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_manager_tag_item, parent, false));
    }

    @Override
    public int getItemCount() {
        return tagManager.tags.size();
    }
}
