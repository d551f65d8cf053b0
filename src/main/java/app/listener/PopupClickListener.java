/*
 * Closes the activity's popup if one is open, then passes the view given at construction, not the
 * clicked one, to the activity's click handler.
 */
package app.listener;

import android.view.View;

import com.solvavan.superrecorder.activity.MyAudioActivity;

public class PopupClickListener implements View.OnClickListener {
    public final MyAudioActivity activity;
    public final View view;

    public PopupClickListener(MyAudioActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (activity.inboxPop != null) {
            activity.inboxPop.dismiss();
        }
        activity.onClick(view);
    }


}
