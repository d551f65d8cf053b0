// Stands in for the spotlight library's ripple effect: a translucent ring from offset to radius
// around the target (drawn still, not animated).
package lib.spotlight;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class RippleEffect {
    public final float offset;
    public final float radius;
    public final int color;

    public RippleEffect(float offset, float radius, int color) {
        this.offset = offset;
        this.radius = radius;
        this.color = color;
    }

    public void draw(Canvas canvas, PointF anchor, Paint paint) {
        paint.setColor(color);
        paint.setAlpha(0x60);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius - offset);
        canvas.drawCircle(anchor.x, anchor.y, (offset + radius) / 2, paint);
    }
}
