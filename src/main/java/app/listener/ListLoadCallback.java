/*
 * Gathers final speech segments while recognition runs and, on stop, swaps the loading view for
 * the content. With no segments it shows an empty view. Otherwise it charges the transcription
 * quota for the entry's full duration on the quota executor, replaces the entry's text lines with
 * the segments under a class lock, refreshes the list and saves the text file.
 */
package app.listener;

import android.view.View;
import android.view.ViewStub;

import com.liuyun.record.R;
import com.solvavan.superrecorder.activity.AudioPlayActivity;

import app.core.TranscriptionQuota;
import app.recognizer.LoadListener;
import app.recognizer.SpeechSegment;

public class ListLoadCallback implements LoadListener {
    public final AudioPlayActivity activity;

    public ListLoadCallback(AudioPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStop() {
        activity.loadingView.setVisibility(View.GONE);
        activity.contentView.setVisibility(View.VISIBLE);
        if (activity.loadedItems.size() == 0) {
            if (activity.emptyView == null) {
                // A ViewStub can inflate only once, so the inflated view is kept and reused on
                // later stops.
                activity.emptyView = ((ViewStub) activity.findViewById(R.id.viewStubEmpty)).inflate();
            }
            activity.emptyView.setVisibility(View.VISIBLE);
        } else {
            final TranscriptionQuota loader = TranscriptionQuota.getInstance();
            // The quota is charged now for the whole recording.
            final long lastUpdate = System.currentTimeMillis();
            final long duration = activity.entry.getDuration();
            // The time and duration are captured on this thread, so the queued charge uses the
            // moment loading stopped.
            loader.executor.execute(() -> loader.consume(lastUpdate, duration));
            // The list is cleared and refilled under the class lock, so other code holding that
            // lock never sees it half filled.
            synchronized (AudioPlayActivity.class) {
                activity.entry.textLines.clear();
                activity.entry.textLines.addAll(activity.loadedItems);
            }

            activity.adapter.notifyDataSetChanged();
            activity.entry.saveTextFile();
            if (activity.emptyView != null) {
                activity.emptyView.setVisibility(View.GONE);
            }
        }
        // The "to text" group is shown again only when the menu exists and the text tab is on.
        if (activity.menu != null && activity.textTab.isSelected()) {
            activity.menu.setGroupVisible(R.id.group_to_text, true);
        }
    }

    @Override
    public void onResult(SpeechSegment segment) {
        // Interim segments are dropped; only final ones are collected.
        if (segment.isFinal) {
            activity.loadedItems.add(segment);
        }
    }
}
