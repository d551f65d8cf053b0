/*
 * Base for lists of recordings: it creates rows showing name, duration, size, marker count and
 * tag, and turns taps into integer commands sent to one ItemActionListener with the row position.
 * Subclasses supply the record for a position and extra per-row binding. Each clickable view
 * stores its position as a tag, which the shared listeners read back. A popup menu on the row's
 * more icon maps menu entries to commands: rename 1, volume 2, clip 3, share 4, delete 5, change
 * voice 7, and -1 for any other entry.
 */
package app.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.liuyun.record.R;

import app.adapter.listener.ItemActionListener;
import app.audio.file.AudioFileEntry;
import app.recorder.core.RecordManager;
import app.recorder.core.TagManager;

import app.util.ViewUtils;

// 录音列表适配器
public abstract class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.AudioViewHolder> {
    public RecordManager manager;
    public int maxTextWidth;

    public LayoutInflater inflater;
    /**
     * Shared by all rows; with no listener set the popup is not shown at all.
     */
    public View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (listener != null) {
                PopupMenu helper = new PopupMenu(v.getContext(), v);
                MenuInflater menu = helper.getMenuInflater();
                menu.inflate(R.menu.my_audio_pop, helper.getMenu());
                helper.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The tag is the Integer set on the more icon in onBindViewHolder; a view
                        // without that tag cannot be unboxed here.
                        int position = (int) v.getTag();
                        int cmd;
                        switch (item.getItemId()) {
                            case R.id.action_rename:
                                cmd = 1;
                                break;

                            case R.id.action_volume:
                                cmd = 2;
                                break;

                            case R.id.action_clip:
                                cmd = 3;
                                break;

                            case R.id.action_share:
                                cmd = 4;
                                break;

                            case R.id.action_delete:
                                cmd = 5;
                                break;

                            case R.id.action_change_voice:
                                cmd = 7;
                                break;

                            default:
                                cmd = -1;
                                break;
                        }
                        listener.onItemAction(position, cmd);
                        return true;
                    }
                });
                helper.show();
            }
        }
    };

    /**
     * Ties a view to the shared item listener; the position tag must be set alongside it because
     * the listener reads it on every click.
     */
    public final void bindClickTag(View view, int position) {
        view.setTag(position);
        view.setOnClickListener(itemClickListener);
    }

    public View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int position = (int) v.getTag();
                int id = v.getId();
                int cmd;
                // Taps on the rename icon or the tag label both send command 1, the same code as
                // the menu's rename entry; any other view, such as the row itself, sends 0.
                if (id == R.id.ic_rename || id == R.id.tv_tag) {
                    cmd = 1;
                } else {
                    cmd = 0;
                }
                listener.onItemAction(position, cmd);
            }
        }
    };

    public ItemActionListener listener;

    public abstract AudioFileEntry getItem(int position);

    /**
     * maxTextWidth is the screen width minus ViewUtils.dpToPx(72.0F). For example, a width of 1080 and a result
     * of 216 give 864.
     */
    public AudioListAdapter(Activity context) {
        manager = RecordManager.getInstance();
        inflater = LayoutInflater.from(context);
        // 设置一个录音名字的最大长度
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The value is fixed when the adapter is built.
        maxTextWidth = dm.widthPixels - ViewUtils.dpToPx(72.0F);
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AudioViewHolder holder = new AudioViewHolder(inflater
                .inflate(R.layout.layout_my_audio_item, parent, false));
        // The limit is set once per holder, using the width computed in the constructor.
        holder.titleView.setMaxWidth(maxTextWidth);
        return holder;
    }

    @Override
    public void onBindViewHolder(AudioViewHolder holder, final int position) {
        // With a null record the text views are not updated; the click tags and bindItem below
        // still run.
        AudioFileEntry record = getItem(position);
        if (record != null) {
            holder.titleView.setText(record.getName());
            holder.durationView.setText(ViewUtils.formatDuration(record.getDuration()));
            holder.sizeView.setText(ViewUtils.formatSize(record.getLength()));
            // The marker count is shown as plain text, for example 3 markers give "3".
            String pString = record.marks.size() + "";
            holder.pointsView.setText(pString);

            String tagName = record.getTags();
            // A null default makes a tag with no display name come back as null, which hides the
            // label; INVISIBLE keeps its space in the row layout.
            String tagNameShow = TagManager.getInstance().getTagNameOrDefault(tagName, null);
            if (tagNameShow == null) {
                holder.tagView.setClickable(false);
                holder.tagView.setVisibility(View.INVISIBLE);
            } else {
                holder.tagView.setClickable(true);
                holder.tagView.setVisibility(View.VISIBLE);
                holder.tagView.setText(tagNameShow);
            }
        }
        bindClickTag(holder.tagView, position);
        bindClickTag(holder.renameIcon, position);
        bindClickTag(holder.itemView, position);
        // The more icon gets the popup listener instead of the item listener, but reads its
        // position tag the same way.
        holder.moreIcon.setTag(position);
        holder.moreIcon.setOnClickListener(menuClickListener);
        // The subclass hook runs last, so it can override anything set above, and it receives the
        // record even when it is null.
        bindItem(holder, position, record);
    }

    public abstract void bindItem(AudioViewHolder holder, int position, AudioFileEntry record);

    /**
     * The check box is found here but only shown or hidden by subclasses through bindItem.
     */
    public static class AudioViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView durationView;
        public TextView sizeView;
        public TextView pointsView;
        public TextView tagView;
        public ImageView renameIcon;
        public ImageView moreIcon;
        public AppCompatCheckBox checkBox;

        public AudioViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            durationView = (TextView) itemView.findViewById(R.id.tv_duration);
            sizeView = (TextView) itemView.findViewById(R.id.tv_size);
            pointsView = (TextView) itemView.findViewById(R.id.tv_points);
            tagView = (TextView) itemView.findViewById(R.id.tv_tag);
            renameIcon = (ImageView) itemView.findViewById(R.id.ic_rename);
            moreIcon = (ImageView) itemView.findViewById(R.id.ic_item_more);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.checkbox);
        }
    }

}
