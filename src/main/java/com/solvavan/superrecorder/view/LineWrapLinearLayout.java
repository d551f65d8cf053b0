/*
 * Replaces LinearLayout's own measuring and placing with a single flow pass. onMeasure measures
 * every child, then runs flow without placing anything to get the total height and the widest
 * line. onLayout runs the same flow again with the final width and places the children. The
 * orientation set on the LinearLayout has no effect here.
 */
package com.solvavan.superrecorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Lays its children out left to right and starts a new line when the next child would not fit.
 * Children keep LinearLayout's layout params, so their margins apply.
 */
public class LineWrapLinearLayout extends LinearLayout {

    public LineWrapLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit the lines never wrap, so all children go on one line.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Each child is measured against the whole width spec, not against what is left on its
            // line, so a child never gets narrower because others came before it.
            measureChildWithMargins(getChildAt(i), widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        // flow sets flowWidth, which the next line reads, so this call must come first.
        int height = flow(maxWidth, false);
        setMeasuredDimension(resolveSize(flowWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the width actually given, which can differ from the one measured with, so lines may
        // break differently from onMeasure.
        flow(r - l, true);
    }

    // The widest line of the last flow, padding excluded.
    private int flowWidth;

    /**
     * Walks the measured children line by line within width; places them when layout is set.
     * Returns the height used, padding included.
     */
    private int flow(int width, boolean layout) {
        int right = width - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        flowWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            // A child wraps only when its line already holds something, so a child wider than the
            // line sits alone on its own line instead of leaving an empty one. E.g. in a 300 px
            // line, children 120 wide fill 0 to 120 and 120 to 240, and the third, which would end
            // at 360, moves to the next line.
            if (x > getPaddingLeft() && x + w > right) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            if (layout) {
                int left = x + lp.leftMargin;
                int top = y + lp.topMargin;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
            x += w;
            flowWidth = Math.max(flowWidth, x - getPaddingLeft());
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        return y + lineHeight + getPaddingBottom();
    }
}
