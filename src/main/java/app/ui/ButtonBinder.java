/*
 * Paints a red circle holding a white count on a view's overlay. bind adds this drawable to the
 * overlay and keeps the view, whose width places the badge. setCount stores the number and
 * invalidates the view so draw runs again, and unbind removes the drawable and forgets the view.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.util.ViewUtils;

/**
 * Draws a count badge (new recordings) on the top-right corner of a bound view, through the view's
 * overlay so the view itself is untouched. A count of 0 shows nothing.
 */
public class ButtonBinder extends Drawable {
    public View view;
    public int count;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void bind(View view) {
        this.view = view;
        view.getOverlay().add(this);
    }

    public void unbind(View view) {
        view.getOverlay().remove(this);
        this.view = null;
    }

    public void setCount(int count) {
        this.count = count;
        if (view != null) {
            view.invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Before bind or after unbind there is no view to measure, so nothing is drawn.
        if (count <= 0 || view == null) {
            return;
        }
        float radius = ViewUtils.dpToPx(8);
        // The circle of radius 8dp is centred one radius in from the right edge and one radius
        // down, so it touches the top and right edges.
        float cx = view.getWidth() - radius;
        paint.setColor(Color.RED);
        canvas.drawCircle(cx, radius, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(radius * 1.2f);
        paint.setTextAlign(Paint.Align.CENTER);
        String text = count > 99 ? "99+" : String.valueOf(count);
        // The baseline is shifted down by half of ascent plus descent, which centres the glyphs on
        // the circle's centre; a count of 150 prints "99+".
        canvas.drawText(text, cx, radius - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
