/*
 * Lists account records, each with a formatted time and a signed duration value. Records whose id
 * is 1 are shown with a minus sign in a second layout that has a collapsible group listing their
 * segments; other records get a plus sign. getItemViewType and onBindViewHolder apply the same id
 * test, so a minus row always gets a holder with the group views.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ViewUtils;

import com.liuyun.record.R;

import app.recognizer.BillSource;
import app.audio.file.RecordingMeta;
import app.audio.file.Segment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

// 账户列表适配器
public class BillListAdapter extends BaseListAdapter<BillListAdapter.BillViewHolder> {
    public BillSource bills;
    public LayoutInflater inflater;
    public SimpleDateFormat dateFormat;
    public int textColor;
    public String minutesUnit;

    public BillListAdapter(BillSource bills) {
        this.bills = bills;
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", ViewUtils.getLocale());
        minutesUnit = ViewUtils.getString(R.string.minutes);
    }

    @Override
    public BillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater and the secondary text color are taken from the first parent's context and
        // reused for all later holders.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
            textColor = parent.getContext().getResources().getColor(R.color.colorSecondText);
        }
        int id;
        if (viewType == 0) {
            id = R.layout.layout_bill_item0;
        } else {
            id = R.layout.layout_bill_item1;
        }
        // The color is only applied in the holder for view type 1.
        return new BillViewHolder(inflater.inflate(id, parent, false), viewType, textColor);
    }

    @Override
    public void onBindViewHolder(BillViewHolder holder, int position) {
        RecordingMeta record = bills.getRecord(position);
        final String valueStr;
        if (record == null) {
            holder.timeView.setText("");
            valueStr = "";
        } else {
            holder.timeView.setText(dateFormat.format(new Date(record.createTime)));
            // Example: getFromFlag() of 90 gives "-1" + minutesUnit + "30s".
            if (record.getId() == 1) {
                valueStr = "-" + formatDuration(record.getFromFlag());
                // Set before the early returns, so a recycled holder never keeps an earlier
                // record's value.
                holder.valueView.setText(valueStr);
                if (holder.groupLayout != null) {
                    // When the group cannot be shown, either because the list is empty or the
                    // holder has no group layout, the method returns with the value already set.
                    if (!bindGroupData(holder, record.segments)) {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                valueStr ="+" + formatDuration(record.getFromFlag());
            }
        }
        holder.valueView.setText(valueStr);
    }

    // 列表为空时返回 false
    private boolean bindGroupData(final BillViewHolder holder, ArrayList<Segment> list) {
        // Holders are recycled, so old segment rows and a rotated icon from a previous record are
        // cleared before anything else.
        holder.groupLayout.removeAllViews();
        holder.closeIcon.setRotation(0);
        if (list == null || list.size() == 0) {
            return false;
        }
        // Each bind starts collapsed; the close icon then toggles the group and turns 180 degrees
        // while it is open.
        holder.groupLayout.setVisibility(View.GONE);
        holder.closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.groupLayout.getVisibility() == View.GONE) {
                    view.setRotation(180);
                    holder.groupLayout.setVisibility(View.VISIBLE);
                } else {
                    view.setRotation(0);
                    holder.groupLayout.setVisibility(View.GONE);
                }
            }
        });
        for (Segment r : list) {
            View v = inflater.inflate(R.layout.layout_bill_recorder_item, holder.groupLayout, false);
            TextView duration = (TextView) v.findViewById(R.id.tv_duration);
            TextView deduction = (TextView) v.findViewById(R.id.tv_deduction_time);
            // start is multiplied by 1000 before ViewUtils.formatDuration, while end goes through
            // this class's own seconds formatter.
            duration.setText(ViewUtils.formatDuration(r.start * 1000L));
            deduction.setText(formatDuration(r.end));
            holder.groupLayout.addView(v);
        }
        return true;
    }

    /**
     * Splits seconds into minutes and seconds and leaves out zero parts: 125 gives "2" +
     * minutesUnit + "5s", 60 gives "1" + minutesUnit, and 0 gives an empty string.
     */
    public final String formatDuration(int seconds) {
        int minutes = seconds / 60;
        seconds = seconds % 60;
        String dString = "";
        if (minutes != 0) {
            dString += minutes + minutesUnit;
        }
        if (seconds != 0) {
            dString += seconds + "s";
        }
        return dString;
    }

    @Override
    public int getItemViewType(int position) {
        RecordingMeta entry = bills.getRecord(position);
        if (entry == null) {
            return 0;
        }
        // A missing record gets type 0, which matches the blank time and value set for it in
        // onBindViewHolder.
        return entry.id == 1 ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return bills.records.size();
    }

    public static class BillViewHolder extends RecyclerView.ViewHolder {
        public TextView timeView;
        public TextView valueView;

        public LinearLayout groupLayout;
        public ImageView closeIcon;

        public BillViewHolder(View itemView, int viewType, int color) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            valueView = (TextView) itemView.findViewById(R.id.tv_value);
            // Only type 1 layouts are searched for the group views; for type 0 they stay null,
            // which onBindViewHolder checks.
            if(viewType == 1) {
                valueView.setTextColor(color);
                groupLayout = (LinearLayout) itemView.findViewById(R.id.ll_group);
                closeIcon = (ImageView) itemView.findViewById(R.id.ic_close);
            }

        }
    }
}
