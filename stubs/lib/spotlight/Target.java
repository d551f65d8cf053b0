// Stands in for the spotlight library's target: where the hole goes, its shape and effect, the view
// shown over the dimmed screen, and what runs when the target ends.
package lib.spotlight;

import android.graphics.PointF;
import android.view.View;

public class Target {
    public final PointF anchor;
    public final Shape shape;
    public final RippleEffect effect;
    public final View overlay;
    public Runnable endAction;

    public Target(PointF anchor, Shape shape, RippleEffect effect, View overlay) {
        this.anchor = anchor;
        this.shape = shape;
        this.effect = effect;
        this.overlay = overlay;
    }

    public static class Builder {
        public PointF anchor;
        public Shape shape;
        public RippleEffect effect;
        public View overlay;

        public void setAnchor(float x, float y) {
            anchor = new PointF(x, y);
        }

        public void setEffect(RippleEffect effect) {
            this.effect = effect;
        }

        public void setOverlay(View overlay) {
            this.overlay = overlay;
        }
    }
}
