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
        // Built once and reused. The second panel starts shifted right by its own width, fully off
        // screen.
        if (activity.animator == null) {
            activity.secondaryPanel.setTranslationX(activity.secondaryPanel.getWidth());
            activity.animator = ValueAnimator.ofFloat(0f, 1f);
            activity.animator.addUpdateListener(animation -> {
                // Progress 0 to 1 slides the record panel left by its width while the second panel
                // slides in. At 0.5 each is half off screen, and the background color is halfway
                // between the two box colors.
                float progress = (float) animation.getAnimatedValue();
                activity.recordPanel.setTranslationX(-activity.recordPanel.getWidth() * progress);
                activity.secondaryPanel.setTranslationX((1f - progress) * activity.secondaryPanel.getWidth());
                ArgbEvaluator evaluator = new ArgbEvaluator();

                int color = (int) evaluator.evaluate(progress, activity.outBoxColor, activity.inBoxColor);
                for (View contentView : activity.contentViews) {
                    contentView.setBackgroundColor(color);
                }
            });
            activity.animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // On end, whichever panel is off screen is hidden; reverse also ends here with
                    // tab 0 selected.
                    if (activity.tabLayout.getSelectedTabPosition() == 1) {
                        activity.recordPanel.setVisibility(View.GONE);
                        activity.secondaryPanel.setVisibility(View.VISIBLE);
                    } else {
                        activity.recordPanel.setVisibility(View.VISIBLE);
                        activity.secondaryPanel.setVisibility(View.GONE);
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
        // Ending a running animation jumps it to its final value first, so the next start or
        // reverse begins from a settled state.
        if (activity.animator.isRunning()) {
            activity.animator.end();
        }
        // Both panels must be visible while they slide; the end listener hides one again.
        activity.recordPanel.setVisibility(View.VISIBLE);
        activity.secondaryPanel.setVisibility(View.VISIBLE);

        int position = tab.getPosition();
        // Tab 1 plays forward, any other tab plays in reverse.
        if (position == 1) {
            activity.animator.start();
            CloudService cloudService = CloudService.getInstance();
            // With no account, the free panel is shown and any paid panel is detached and
            // forgotten. With an account, the reverse happens.
            if (cloudService.account == null) {
                // Not inflated while the engine is active, and only once.
                if (!activity.recordManager.isEngineActive() && activity.normalView == null) {
                    activity.normalView = ((ViewStub) activity.findViewById(R.id.viewStubNoPay)).inflate();
                    activity.normalView.findViewById(R.id.ll_pro_more).setOnClickListener(activity);
                    activity.normalView.findViewById(R.id.ic_pro_more).setOnClickListener(activity);
                }
                if (activity.proView != null) {
                    ViewParent parent = activity.proView.getParent();
                    if (parent != null) {
                        ((ViewGroup) parent).removeView(activity.proView);
                    }
                    activity.proView = null;
                }
            } else {
                if (!activity.recordManager.isEngineActive()) {
                    if (activity.proView == null) {
                        activity.proView = ((ViewStub) activity.findViewById(R.id.viewStubPaid)).inflate();
                        activity.proView.findViewById(R.id.ll_pro_more).setOnClickListener(activity);
                        activity.proView.findViewById(R.id.ll_packet_more).setOnClickListener(activity);
                        activity.tvMinutes = (TextView) activity.proView.findViewById(R.id.tv_offline_duration);
                        activity.tvPrice = (TextView) activity.proView.findViewById(R.id.tv_online_duration);
                        // Quota text needs both text views assigned above; billing connects once,
                        // when the paid panel is first built.
                        activity.updateQuotaText();
                        BillingHelper helper = BillingHelper.getInstance(activity);
                        helper.setListener(activity);
                        helper.connect();
                    }
                }

                if (activity.normalView != null) {
                    ViewParent parent = activity.normalView.getParent();
                    if (parent != null) {
                        ((ViewGroup) parent).removeView(activity.normalView);
                    }
                    activity.normalView = null;
                }
            }
        } else {
            activity.animator.reverse();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
