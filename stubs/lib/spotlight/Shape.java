// Stands in for the spotlight overlay library the guide uses (not served by Maven Central): the
// shape of the hole cut around a target.
package lib.spotlight;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public interface Shape {
    void draw(Canvas canvas, PointF anchor, Paint paint);

    class Circle implements Shape {
        public final float radius;

        public Circle(float radius) {
            this.radius = radius;
        }

        @Override
        public void draw(Canvas canvas, PointF anchor, Paint paint) {
            canvas.drawCircle(anchor.x, anchor.y, radius, paint);
        }
    }

    class RoundedRectangle implements Shape {
        public final float height;
        public final float width;
        public final float radius;

        public RoundedRectangle(float height, float width, float radius) {
            this.height = height;
            this.width = width;
            this.radius = radius;
        }

        @Override
        public void draw(Canvas canvas, PointF anchor, Paint paint) {
            RectF rect = new RectF(anchor.x - width / 2, anchor.y - height / 2, anchor.x + width / 2, anchor.y + height / 2);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
