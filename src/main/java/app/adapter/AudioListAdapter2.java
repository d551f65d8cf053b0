/*
 * Shows a recording's recognized segments in a RecyclerView, one row per SpeechSegment with its
 * start time and text. The adapter reads the caller's list directly, so the row count and contents
 * follow whatever that list holds when RecyclerView asks. In editable mode each bind tags the row
 * and its icon with the position and hooks both to one shared click listener, which passes the tap
 * on to listener.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.liuyun.record.R;

import app.adapter.listener.ItemActionListener;
import app.recognizer.SpeechSegment;
import app.util.ViewUtils;

import java.util.List;

/**
 * The text lines of a recording. Editable lists send a row tap as code 0 and the more icon as
 * code 2 to listener.
 */
public class AudioListAdapter2 extends BaseListAdapter<AudioListAdapter2.TextViewHolder> {

    /**
     * The caller's own list, so any change to it needs a notify call.
     */
    public List<SpeechSegment> items;
    /**
     * Read only at bind time, so after a change the rows already on screen keep their old icon
     * state until they are bound again.
     */
    public boolean editable;
    public ItemActionListener listener;

    public AudioListAdapter2(List<SpeechSegment> items, boolean editable) {
        this.items = items;
        this.editable = editable;
    }

    /**
     * One listener serves every row and both of its views. It tells them apart by type, since only
     * moreIcon is an ImageView, and unboxes the Integer tag set at bind time. Taps do nothing
     * while listener is null, and the boolean the listener returns is ignored.
     */
    public View.OnClickListener clickListener = v -> {
        if (listener != null) {
            listener.onItemAction((int) v.getTag(), v instanceof ImageView ? 2 : 0);
        }
    };

    // The caller has already removed the line from items.
    public void removeAt(int position) {
        notifyItemRemoved(position);
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_audio_text_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
        SpeechSegment segment = items.get(position);
        holder.timeView.setText(ViewUtils.formatDuration(segment.start));
        holder.textView.setText(segment.text);
        holder.moreIcon.setVisibility(editable ? View.VISIBLE : View.GONE);
        if (editable) {
            // The tags are rewritten on every bind because RecyclerView reuses a holder for other
            // positions.
            holder.moreIcon.setTag(position);
            holder.moreIcon.setOnClickListener(clickListener);
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(clickListener);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {
        public TextView timeView;
        public TextView textView;
        public ImageView moreIcon;

        public TextViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            textView = itemView.findViewById(R.id.tv_text);
            moreIcon = itemView.findViewById(R.id.ic_item_more);
        }
    }
}
