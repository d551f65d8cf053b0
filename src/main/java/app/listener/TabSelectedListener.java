/*
 * Switches the recorder page between its normal frame and its recognizer frame when a tab is
 * picked. One animator, built on first selection and kept on the activity, slides both frames
 * sideways and blends the themed views' background from the normal colour to the in-box colour.
 * Tab 1 plays it forward, any other tab plays it in reverse, and its end hides the frame that is
 * off screen. On tab 1 it also picks the recognizer's top panel: a promotion panel when there is
 * no cloud account, or else a paid panel with quota texts and a billing connection. Each replaces
 * the other.
 */
package app.listener;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.liuyun.record.R;
import com.solvavan.superrecorder.activity.RecorderActivity;

import app.common.billing.BillingHelper;
import app.recognizer.CloudService;

public class TabSelectedListener implements TabLayout.OnTabSelectedListener {
    public final RecorderActivity activity;

    public TabSelectedListener(RecorderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (activity.statusAnimator == null) {
            // The recognizer frame starts one width to the right, off screen, before the first
            // animation.
            activity.recognizerFrame.setTranslationX(activity.recognizerFrame.getWidth());
            activity.statusAnimator = ValueAnimator.ofFloat(0f, 1f);
            activity.statusAnimator.addUpdateListener(animation -> {
                float progress = (float) animation.getAnimatedValue();
                // At progress 0 the normal frame is in place; at 1 it sits one width left and the
                // recognizer frame is at 0. With a width of 1080 at progress 0.5, the normal frame
                // is at -540 and the recognizer frame at 540.
                activity.normalFrame.setTranslationX(-activity.normalFrame.getWidth() * progress);
                activity.recognizerFrame.setTranslationX((1f - progress) * activity.recognizerFrame.getWidth());
                ArgbEvaluator evaluator = new ArgbEvaluator();

                // Each colour channel is blended for the same progress, so the background changes
                // in step with the slide.
                int color = (int) evaluator.evaluate(progress, activity.normalBgColor, activity.inBoxBgColor);
                for (View contentView : activity.themedViews) {
                    contentView.setBackgroundColor(color);
                }
            });
            activity.statusAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The selected tab decides which frame stays, not the direction just played.
                    if (activity.tabLayout.getSelectedTabPosition() == 1) {
                        activity.normalFrame.setVisibility(View.GONE);
                        activity.recognizerFrame.setVisibility(View.VISIBLE);
                    } else {
                        activity.normalFrame.setVisibility(View.VISIBLE);
                        activity.recognizerFrame.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        // Ending a running animation jumps it to its final value and fires the end listener, which
        // hides one frame. Both frames are then made visible again so the next run shows both
        // sliding.
        if (activity.statusAnimator.isRunning()) {
            activity.statusAnimator.end();
        }
        activity.normalFrame.setVisibility(View.VISIBLE);
        activity.recognizerFrame.setVisibility(View.VISIBLE);

        int position = tab.getPosition();
        // Position 1 is the recognizer tab; start plays progress from 0 to 1.
        if (position == 1) {
            activity.statusAnimator.start();
            CloudService cloudService = CloudService.getInstance();
            if (cloudService.account == null) {
                // The promotion panel is inflated at most once, and only while the engine is idle.
                // The activity handles clicks on both of its "more" buttons.
                if (!activity.voiceRecorder.isEngineActive() && activity.topPanel == null) {
                    activity.topPanel = ((ViewStub) activity.findViewById(R.id.viewStubNoPay)).inflate();
                    activity.topPanel.findViewById(R.id.ll_pro_more).setOnClickListener(activity);
                    activity.topPanel.findViewById(R.id.ic_pro_more).setOnClickListener(activity);
                }
                // A paid panel left from earlier is detached from its parent and dropped, so it
                // cannot show beside the promotion panel.
                if (activity.pricePanel != null) {
                    ViewParent parent = activity.pricePanel.getParent();
                    if (parent != null) {
                        ((ViewGroup) parent).removeView(activity.pricePanel);
                    }
                    activity.pricePanel = null;
                }
            } else {
                if (!activity.voiceRecorder.isEngineActive()) {
                    if (activity.pricePanel == null) {
                        activity.pricePanel = ((ViewStub) activity.findViewById(R.id.viewStubPaid)).inflate();
                        activity.pricePanel.findViewById(R.id.ll_pro_more).setOnClickListener(activity);
                        activity.pricePanel.findViewById(R.id.ll_packet_more).setOnClickListener(activity);
                        // The two duration texts are kept on the activity so refreshQuotaViews can
                        // fill them now and on later updates.
                        activity.transcribeTimeText = (TextView) activity.pricePanel.findViewById(R.id.tv_offline_duration);
                        activity.balanceText = (TextView) activity.pricePanel.findViewById(R.id.tv_online_duration);
                        activity.refreshQuotaViews();
                        // The activity becomes the billing listener, and the connection starts
                        // only when the paid panel is first built.
                        BillingHelper helper = BillingHelper.getInstance(activity);
                        helper.setListener(activity);
                        helper.connect();
                    }
                }

                // Any promotion panel is removed, so only the paid panel remains.
                if (activity.topPanel != null) {
                    ViewParent parent = activity.topPanel.getParent();
                    if (parent != null) {
                        ((ViewGroup) parent).removeView(activity.topPanel);
                    }
                    activity.topPanel = null;
                }
            }
        } else {
            // reverse plays progress from 1 back to 0, sliding the normal frame back into view.
            activity.statusAnimator.reverse();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
