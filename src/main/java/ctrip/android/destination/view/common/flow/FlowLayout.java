/*
 * Places children one after another along a main axis and starts a new line when the next child
 * would pass the available length. Horizontal (0) wraps rows and vertical (1) wraps columns.
 * onMeasure and onLayout run the same wrap rule over visible children, margins included, so the
 * measured size matches where children land. Each line is as thick as its thickest child, and
 * lines stack along the cross axis.
 */
package ctrip.android.destination.view.common.flow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in a line and wraps to a new line when the next child does not fit:
 * rows left to right when horizontal (0), columns top to bottom when vertical (1).
 */
public class FlowLayout extends ViewGroup {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * Any value other than HORIZONTAL behaves as vertical, because the code tests only for
     * HORIZONTAL.
     */
    private int orientation = HORIZONTAL;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int orientation) {
        if (this.orientation != orientation) {
            this.orientation = orientation;
            // Layout is requested only on a real change, so setting the same orientation again
            // does nothing.
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean horizontal = orientation == HORIZONTAL;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int mainMode = MeasureSpec.getMode(horizontal ? widthMeasureSpec : heightMeasureSpec);
        // The length available for one line, inside the padding on both ends.
        int mainLimit = (horizontal ? widthSize - getPaddingLeft() - getPaddingRight()
                : heightSize - getPaddingTop() - getPaddingBottom());
        if (mainMode == MeasureSpec.UNSPECIFIED) {
            // With no limit from the parent, nothing wraps and all children share one line.
            mainLimit = Integer.MAX_VALUE;
        }
        int lineMain = 0, lineCross = 0, maxMain = 0, totalCross = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured against the whole parent spec with zero space used. A child
            // may therefore be as long as the full layout, not just the room left on its line.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Both sizes include margins: childMain runs along the line and childCross across it.
            int childMain = horizontal ? child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
                    : child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            int childCross = horizontal ? child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
                    : child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            // A line wraps only when it already holds a child, so a child longer than the limit
            // sits alone on its own line. Example: with a limit of 300, children of 120, 120 and
            // 100 fill 240, and 240 + 100 = 340 exceeds 300, so the third child starts a second
            // line.
            if (lineMain > 0 && lineMain + childMain > mainLimit) {
                maxMain = Math.max(maxMain, lineMain);
                totalCross += lineCross;
                lineMain = 0;
                lineCross = 0;
            }
            lineMain += childMain;
            lineCross = Math.max(lineCross, childCross);
        }
        // The loop never closes the last line, so it is counted here.
        maxMain = Math.max(maxMain, lineMain);
        totalCross += lineCross;
        int w = (horizontal ? maxMain : totalCross) + getPaddingLeft() + getPaddingRight();
        int h = (horizontal ? totalCross : maxMain) + getPaddingTop() + getPaddingBottom();
        // resolveSize uses the exact size under EXACTLY and caps at the limit under AT_MOST. The
        // content size therefore applies only where the parent allows it.
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean horizontal = orientation == HORIZONTAL;
        int mainStart = horizontal ? getPaddingLeft() : getPaddingTop();
        // The line's end in this view's own coordinates. Counting from mainStart, this leaves the
        // same room as onMeasure's limit.
        int mainLimit = horizontal ? r - l - getPaddingRight() : b - t - getPaddingBottom();
        int main = mainStart;
        int cross = horizontal ? getPaddingTop() : getPaddingLeft();
        int lineCross = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            int childMain = horizontal ? cw + lp.leftMargin + lp.rightMargin : ch + lp.topMargin + lp.bottomMargin;
            int childCross = horizontal ? ch + lp.topMargin + lp.bottomMargin : cw + lp.leftMargin + lp.rightMargin;
            // The same rule as in onMeasure: main > mainStart means the line already holds a
            // child. This keeps positions consistent with the measured size.
            if (main > mainStart && main + childMain > mainLimit) {
                main = mainStart;
                cross += lineCross;
                lineCross = 0;
            }
            // Every child starts at its line's cross start, so shorter children align to the top
            // of a row, or the left of a column.
            int left = (horizontal ? main : cross) + lp.leftMargin;
            int top = (horizontal ? cross : main) + lp.topMargin;
            child.layout(left, top, left + cw, top + ch);
            main += childMain;
            lineCross = Math.max(lineCross, childCross);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting other types makes addView convert them through generateLayoutParams, so the
        // casts in onMeasure and onLayout always succeed.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins are kept when the source carries them; plain LayoutParams get zero margins.
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    /**
     * Only the margins are read beyond width and height; there are no extra attributes.
     */
    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
