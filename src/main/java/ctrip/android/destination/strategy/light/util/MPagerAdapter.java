/*
 * Keeps its own copy of the items and builds each page view on demand through getView, which
 * subclasses supply.
 */
package ctrip.android.destination.strategy.light.util;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager adapter over a list; each item's page view comes from {@link #getView}.
 */
public abstract class MPagerAdapter<T> extends PagerAdapter {

    private final List<T> items = new ArrayList<>();

    /**
     * The context is accepted but not kept.
     */
    public MPagerAdapter(Context context) {
    }

    protected abstract View getView(T data, int position);

    /**
     * Replaces the items (null empties the pager) and redraws.
     */
    public void notifyDataSetChanged(List<T> data) {
        // Copies the given list, so later changes to the caller's list show only after the next
        // call.
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is added to the container and returned as the page key, which isViewFromObject
        // matches by identity and destroyItem later removes.
        View view = getView(items.get(position), position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
