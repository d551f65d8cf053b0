// Stands in for the spotlight library's view: dims the window, cuts the target's shape out of the
// dim and shows the target's overlay view on top.
package lib.spotlight;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.widget.FrameLayout;

public class SpotlightView extends FrameLayout {
    public Target target;
    public Paint effectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SpotlightView(Context context) {
        super(context);
        setWillNotDraw(false);
        // Its own layer, so the cleared hole shows the window beneath rather than black.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setAlpha(0f);
        // Touches stop here and do not reach the page beneath.
        setClickable(true);
    }

    public void startSpotlight(long duration, TimeInterpolator interpolator, Animator.AnimatorListener listener) {
        animate().alpha(1f).setDuration(duration).setInterpolator(interpolator).setListener(listener);
    }

    public void show(Target target) {
        this.target = target;
        removeAllViews();
        addView(target.overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xCC000000);
        if (target != null) {
            target.effect.draw(canvas, target.anchor, effectPaint);
            target.shape.draw(canvas, target.anchor, holePaint);
        }
    }
}
