/*
 * In dispatchDraw, after the rows are drawn, the list finds the nearest section row at or above
 * the first visible position. It gets a measured copy of that row's view from the adapter and
 * paints it clipped at the top edge, shifted up when the next section reaches it. The copy and its
 * position are cached in pinnedView and pinnedPosition. The observer, setAdapter and the height
 * setter clear the position so the next draw rebuilds the copy.
 */
package ctrip.android.destination.view.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import ctrip.base.ui.list.CtripBottomRefreshListView;

/**
 * A list with a bottom loading footer whose section rows stay pinned at the top: the section of
 * the first visible row is drawn over the top edge until the next section pushes it away.
 * Section rows are those whose view type the adapter's {@link Pinnable} marks.
 */
public class PinnedSectionAndRefreshListView extends CtripBottomRefreshListView {

    /**
     * Implemented by the adapter, or by the inner adapter when it is wrapped for headers and
     * footers; without it, nothing is pinned.
     */
    public interface Pinnable {
        boolean isItemViewTypePinned(int viewType);
    }

    private int pinnedItemHeight;
    private View pinnedView;
    private int pinnedPosition = -1;
    private ListAdapter observedAdapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The data changed, so the cached section view may show stale content; it is rebuilt
            // on the next draw.
            pinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            pinnedPosition = -1;
        }
    };

    public PinnedSectionAndRefreshListView(Context context) {
        super(context);
    }

    public PinnedSectionAndRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionAndRefreshListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The height, in dp, the pinned section row is drawn with. */
    public void setPinnedSectionListItemHeight(int dp) {
        // Example: 40 dp at density 3 is 120 px. A value of 0 or less falls back to the row's own
        // layout height.
        pinnedItemHeight = Math.round(dp * getResources().getDisplayMetrics().density);
        pinnedPosition = -1;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(observer);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        pinnedPosition = -1;
        pinnedView = null;
        super.setAdapter(adapter);
    }

    private Pinnable pinnable(ListAdapter adapter) {
        if (adapter instanceof HeaderViewListAdapter) {
            // ListView wraps the adapter when headers or footers exist. The Pinnable is looked for
            // on the inner adapter, while positions stay those of the wrapper.
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof Pinnable ? (Pinnable) adapter : null;
    }

    private boolean isPinned(ListAdapter adapter, Pinnable pinnable, int position) {
        int type = adapter.getItemViewType(position);
        // Header and footer rows have a negative view type, so they are never pinned.
        return type >= 0 && pinnable.isItemViewTypePinned(type);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        Pinnable pinnable = adapter == null ? null : pinnable(adapter);
        int first = getFirstVisiblePosition();
        if (pinnable == null || getChildCount() == 0 || first >= adapter.getCount()) {
            return;
        }
        int section = first;
        // Walks back from the first visible row to its section, and may go as far as position 0
        // when the section is far above.
        while (section >= 0 && !isPinned(adapter, pinnable, section)) {
            section--;
        }
        // No overlay is needed when there is no section above, or when the section row itself is
        // fully in view at the top.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }
        View view = pinnedView(adapter, section);
        int height = view.getHeight();
        int offset = 0;
        for (int i = 1; i < getChildCount() && first + i < adapter.getCount(); i++) {
            if (isPinned(adapter, pinnable, first + i)) {
                int top = getChildAt(i).getTop() - getPaddingTop();
                if (top < height) {
                    // Push-up example: with a 40 px section and the next section 25 px below the
                    // top edge, offset is -15, so only 25 px of the pinned view stay visible.
                    offset = top - height;
                }
                break;
            }
        }
        int save = canvas.save();
        // Clips to the padded width and to the visible part of the pinned view, so it never draws
        // over the rows below.
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getPaddingTop() + height + offset);
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        view.draw(canvas);
        canvas.restoreToCount(save);
    }

    private View pinnedView(ListAdapter adapter, int position) {
        if (position == pinnedPosition && pinnedView != null) {
            return pinnedView;
        }
        // The previous view is reused as convertView only when its type matches the new section's,
        // as adapters expect.
        View convert = pinnedView != null && pinnedPosition >= 0 && pinnedPosition < adapter.getCount()
                && adapter.getItemViewType(pinnedPosition) == adapter.getItemViewType(position) ? pinnedView : null;
        View view = adapter.getView(position, convert, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int heightSpec;
        if (pinnedItemHeight > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(pinnedItemHeight, MeasureSpec.EXACTLY);
        } else {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        // The view is never attached to the list, so it is measured at the content width and laid
        // out by hand before drawing.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        pinnedView = view;
        pinnedPosition = position;
        return view;
    }
}
