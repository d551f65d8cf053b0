/*
 * Extends the recording list with a selection mode that swaps each row's more icon for a check box
 * tied to RecordManager's edit selection. Rows come from RecordManager by position, and toggling a
 * box calls toggleSelection for that position. When selection mode is on, boxes first bound within
 * minIndex to maxIndex pop in with a staggered scale animation. A long press sends command 6 to
 * the listener.
 */
package app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;

import app.audio.file.AudioFileEntry;

// 录音文件选择适配器
public class AudioSelectAdapter extends AudioListAdapter {

    public boolean selectionMode;
    public int minIndex;
    public int maxIndex;
    /**
     * Highest position animated so far; a row animates only when its position is above this, so
     * scrolling back or rebinding does not replay the pop-in.
     */
    public int lastAnimatedIndex;

    public AudioSelectAdapter(Activity context) {
        super(context);
    }

    @Override
    public void bindItem(AudioViewHolder holder, final int position, AudioFileEntry record) {
        if (record != null) {
            holder.itemView.setOnLongClickListener(longClickListener);
        }
        if (selectionMode) {
            holder.moreIcon.setVisibility(View.GONE);
            if (position > lastAnimatedIndex) {
                lastAnimatedIndex = position;
                // Only rows inside minIndex to maxIndex animate, and each waits 50 ms more than
                // the one above it: with minIndex 2, position 5 starts after 150 ms.
                if (lastAnimatedIndex >= minIndex && lastAnimatedIndex <= maxIndex) {
                    ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setInterpolator(new OvershootInterpolator());
                    animation.setDuration(200L);
                    animation.setStartOffset((lastAnimatedIndex - minIndex) * 50);
                    holder.checkBox.startAnimation(animation);
                }
            }

            holder.checkBox.setVisibility(View.VISIBLE);
            // The listener is removed before setChecked so restoring the state while binding does
            // not call toggleSelection.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(manager.editSelection.contains(record));
            holder.checkBox.setTag(position);
            holder.checkBox.setOnCheckedChangeListener(checkedListener);
        } else {
            holder.moreIcon.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public AudioFileEntry getItem(int position) {
        return manager.getRecord(position);
    }

    public CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            int position = (int) button.getTag();
            manager.toggleSelection(position);
        }
    };

    /**
     * The position comes from the tag bindClickTag puts on itemView; returning true consumes the
     * press so no normal click follows it.
     */
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            int position = (int) view.getTag();
            if (listener != null) {
                listener.onItemAction(position, 6);
            }
            return true;
        }
    };

    @Override
    public int getItemCount() {
        return manager.getCount();
    }
}
