/*
 * Lists the markers of a recording, showing each one's label and its position formatted as a
 * duration. Taps are turned into commands for an ItemActionListener: 0 for a tap on the row, and
 * from the more icon's popup 1 for delete and 2 for any other entry. Both listeners read the row
 * position from the view's tag, set when the row is bound.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.liuyun.record.R;

import app.adapter.listener.ItemActionListener;
import app.audio.file.Marker;

import app.util.ViewUtils;

import java.util.ArrayList;

// 标记点列表适配器

public class PointListAdapter extends RecyclerView.Adapter<PointListAdapter.PointViewHolder> {

    public ArrayList<Marker> points;

    public LayoutInflater inflater;

    public PointListAdapter(Activity context, ArrayList<Marker> marks) {
        points = marks;
        inflater = LayoutInflater.from(context);
    }

    public View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The position is unboxed before the listener check, so the tag set in
            // onBindViewHolder must be present even when no listener is set.
            int position = (int) v.getTag();
            if (listener != null) {
                listener.onItemAction(position, 0);
            }

        }
    };

    public View.OnClickListener moreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            if (listener != null) {
                PopupMenu helper = new PopupMenu(v.getContext(), v);
                MenuInflater menu = helper.getMenuInflater();
                menu.inflate(R.menu.mark_item_more_pop, helper.getMenu());
                helper.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int position = (int) v.getTag();
                        // Every menu entry other than delete maps to 2.
                        int cmd = item.getItemId() == R.id.action_delete ? 1 : 2;
                        listener.onItemAction(position, cmd);
                        return true;
                    }
                });
                helper.show();
            }
        }
    };

    @Override
    public PointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PointViewHolder(inflater
                .inflate(R.layout.layout_recorder_point_item, parent, false));
    }

    @Override
    public void onBindViewHolder(PointViewHolder holder, int position) {
        // The marker list is read straight from the list passed to the constructor, so it must be
        // non-null; changes to it show only after a notify call.
        Marker point = points.get(position);
        holder.numberView.setText(point.getLabel());
        holder.timeView.setText(ViewUtils.formatDuration(point.position));
        holder.moreIcon.setTag(position);
        holder.moreIcon.setOnClickListener(moreClickListener);
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(itemClickListener);

    }

    @Override
    public int getItemCount() {
        // Counts the same list used for binding, so adding or removing markers changes the row
        // count at once.
        return points.size();
    }

    public ItemActionListener listener;

    public static class PointViewHolder extends RecyclerView.ViewHolder {

        public TextView numberView;
        public TextView timeView;
        public ImageView moreIcon;

        public PointViewHolder(View itemView) {
            super(itemView);
            numberView = (TextView) itemView.findViewById(R.id.tv_number);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            moreIcon = (ImageView) itemView.findViewById(R.id.ic_item_more);
        }
    }

}
