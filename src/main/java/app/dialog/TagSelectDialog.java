/*
 * Shows TagManager's tags as chips after a leading "no tag" chip with key "", and lets the user
 * pick one. tagViews mirrors the chips in layout order, so tag i is view i + 1. refreshTags
 * reconciles the chips with TagManager.tags whenever the tag count changes. With addEnabled, an
 * add chip and a confirm button appear and a tap only moves the highlight; without it, a tap
 * confirms and closes at once.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.liuyun.record.R;
import com.solvavan.superrecorder.activity.ManagerTagActivity;
import com.solvavan.superrecorder.view.LineWrapLinearLayout;

import java.util.ArrayList;

import app.recorder.core.TagManager;
import app.util.ViewUtils;

public class TagSelectDialog extends BaseDialog implements
        TagManager.TagListener {

    public boolean addEnabled;
    public String selectedTag;
    /**
     * Index 0 is the "no tag" chip; the add chip is in the layout but never in this list.
     */
    public ArrayList<TextView> tagViews;
    public LineWrapLinearLayout tagLayout;
    /**
     * Each chip stores its tag key as its view tag, which this listener hands to selectTag.
     */
    public View.OnClickListener itemClickListener = view -> selectTag((String) view.getTag());

    public TagSelectDialog(Activity context, String selectedTag, boolean addEnabled) {
        super(context);
        this.addEnabled = addEnabled;
        this.selectedTag = selectedTag;
        tagViews = new ArrayList<>();
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public CharSequence getMessage() {
        return null;
    }

    @Override
    public View createContentView() {
        // Starts the list empty so the no-tag chip added next lands at index 0.
        tagViews.clear();
        View root = inflateLayout(R.layout.dialog_select_tag);
        View setting = root.findViewById(R.id.ic_setting);
        setting.setOnClickListener(view -> activity.startActivity(
                new Intent(activity, ManagerTagActivity.class)));

        tagLayout = root.findViewById(R.id.ll_root);
        tagLayout.addView(createTagView(-1, ViewUtils.getString(R.string.no_tag),
                "", tagLayout));
        if (addEnabled) {
            // Added before refreshTags, so tag chips inserted at layout index i + 1 land ahead of
            // it and the add chip stays last.
            View addTag = inflateLayoutInto(R.layout.layout_tag_add, tagLayout);
            addTag.setOnClickListener(view -> {
                BaseDialog inputDialog = new TextInputDialog(activity,
                        ViewUtils.getString(R.string.new_tag), "");
                inputDialog.callback = new AddTagListener(this);
                inputDialog.show();
            });
            tagLayout.addView(addTag);
        }
        refreshTags();
        // Removed again in onDismiss; while registered, onTagCountChanged refreshes the chips.
        TagManager.getInstance().listeners.add(this);
        return root;
    }

    @Override
    public Object getResult() {
        // When indexOfTag gives -1, the caller receives null rather than the key.
        return TagManager.getInstance().indexOfTag(selectedTag) == -1 ? null : selectedTag;
    }

    @Override
    public int getPositiveText() {
        return addEnabled ? R.string.dialog_confirm : -1;
    }

    public final void refreshTags() {
        if (tagLayout == null) {
            return;
        }
        // Locks on the class object, which every TagSelectDialog instance shares.
        synchronized (TagSelectDialog.class) {
            // Minus 1 for the no-tag chip.
            int oldTagCount = tagViews.size() - 1;
            ArrayList<TagManager.Tag> tags = TagManager.getInstance().tags;
            int newTagCount = tags.size();
            // Existing chips are reused in place: each gets the key and name at its position and
            // loses its highlight.
            for (int i = 0; i < Math.min(oldTagCount, newTagCount); i++) {
                TagManager.Tag tag = tags.get(i);
                TextView tv = tagViews.get(i + 1);
                tv.setTag(tag.key);
                tv.setText(tag.name);
                tv.setSelected(false);
            }

            // For example, with 3 old chips and 1 tag, tagViews entries 2 and 3 are cleared and
            // removeViews(2, 2) drops the same two chips, since tag chips share indices in both.
            if (oldTagCount > newTagCount) {
                tagViews.subList(newTagCount + 1, oldTagCount + 1).clear();
                tagLayout.removeViews(newTagCount + 1, oldTagCount - newTagCount);
            } else if (oldTagCount < newTagCount) {
                // Missing chips are appended to tagViews and inserted at layout index i + 1, ahead
                // of the add chip.
                for (int i = oldTagCount; i < newTagCount; i++) {
                    TagManager.Tag tag = tags.get(i);
                    tagLayout.addView(createTagView(-1, tag.name, tag.key, tagLayout), i + 1);
                }
            }
        }
        // Restores the highlight cleared above; an index of -1 highlights the no-tag chip.
        setItemSelected(TagManager.getInstance().indexOfTag(selectedTag), true);
    }

    public final void setItemSelected(int index, boolean selected) {
        // tagViews[0] is the "no tag" item, so tag index i maps to view i + 1
        if (index < tagViews.size() - 1) {
            // An index of -1 reaches view 0, the no-tag chip; an index past the last chip is
            // ignored.
            tagViews.get(index + 1).setSelected(selected);
        }
    }

    /**
     * An index of -1 appends to tagViews; any other value inserts at that position. The view is
     * not added to root, so the caller must place it at the matching layout index.
     */
    public final View createTagView(int index, String name, String key, ViewGroup root) {
        TextView tv = (TextView) inflateLayoutInto(R.layout.layout_tag_item, root);
        tv.setText(name);
        if (index == -1) {
            tagViews.add(tv);
        } else {
            tagViews.add(index, tv);
        }
        tv.setTag(key);
        tv.setOnClickListener(itemClickListener);
        return tv;
    }

    public final void selectTag(String tag) {
        // Tapping the highlighted chip matters only without a confirm button, where it confirms
        // and closes.
        if (tag.equals(selectedTag)) {
            if (getPositiveText() == -1) {
                onConfirm();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            return;
        }
        // Clears the old highlight before switching keys.
        setItemSelected(TagManager.getInstance().indexOfTag(selectedTag), false);
        selectedTag = tag;
        setItemSelected(TagManager.getInstance().indexOfTag(selectedTag), true);
        // With no confirm button, a tap is the final choice.
        if (getPositiveText() == -1) {
            onConfirm();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unregisters the listener added in createContentView, so TagManager stops refreshing this
        // dialog.
        TagManager.getInstance().listeners.remove(this);
    }

    @Override
    public void onTagCountChanged(int tagCount) {
        refreshTags();
    }
}
