/*
 * While reversed is set, walks the animators array backwards, one step per end event, reversing
 * each ValueAnimator it reaches.
 */
package app.recorder.support;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;

/**
 * Plays a menu swap forwards as animatorSet. Backwards, the caller reverses the animator at index;
 * as each listened animator ends, the one before it is reversed.
 */
public class MenuAnimator extends AnimatorListenerAdapter {
    public Animator[] animators;
    public AnimatorSet animatorSet = new AnimatorSet();
    public boolean reversed;
    public int index;

    @Override
    public void onAnimationEnd(Animator animation) {
        // The pre-decrement points index at the animator before the one that just ended; once
        // index passes 0 nothing more is reversed.
        if (reversed && --index >= 0 && animators[index] instanceof ValueAnimator) {
            ((ValueAnimator) animators[index]).reverse();
        }
    }
}
