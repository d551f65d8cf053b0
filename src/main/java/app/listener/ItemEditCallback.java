/*
 * Applies an edited transcript line on the playback page. Empty text deletes the line from both
 * the entry and the adapter, and any other text replaces it. Either way the entry's text file is
 * saved.
 */
package app.listener;

import android.text.TextUtils;

import com.solvavan.superrecorder.activity.AudioPlayActivity;

import app.dialog.Callback;

public class ItemEditCallback implements Callback {
    public final AudioPlayActivity activity;
    public final int position;

    public ItemEditCallback(AudioPlayActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onResult(Object result) {
        // The cast expects a String; null counts as empty and deletes the line.
        String newText = (String) result;
        if (TextUtils.isEmpty(newText)) {
            activity.entry.textLines.remove(position);
            activity.adapter.removeAt(position);
            // Rows from the removed position on now hold different lines, so that range is
            // rebound.
            activity.adapter.notifyItemRangeChanged(position, activity.adapter.getItemCount());
        } else {
            activity.entry.textLines.get(position).text = newText;
            activity.adapter.notifyItemChanged(position);
        }
        activity.entry.saveTextFile();
    }
}
