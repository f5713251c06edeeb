/*
 * A ListView that measures itself tall enough to hold every row, so a scrolling parent scrolls the
 * whole list.
 */
package ctrip.android.destination.view.comment.subviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list that lays out all its rows at full height, for use inside a scrolling parent.
 */
public class GSListView extends ListView {

    public GSListView(Context context) {
        super(context);
    }

    public GSListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GSListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height limit is swapped for AT_MOST with a huge size, so ListView measures
        // all rows and reports their summed height. The shift by two keeps the size inside the
        // bits MeasureSpec reserves for sizes, clear of its mode bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
