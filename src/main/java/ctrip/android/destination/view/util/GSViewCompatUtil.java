/*
 * Maps adapter positions of a list to indexes of its on-screen child views.
 */
package ctrip.android.destination.view.util;

import android.widget.ExpandableListView;

/**
 * Position helpers for list views.
 */
public class GSViewCompatUtil {

    /** The index among the list's child views (the rows on screen) of the given group's row. */
    public static int getIndexOnScreenByExListViewPosition(ExpandableListView listView, int groupPosition) {
        // Example: flat position 7 with position 5 first on screen gives child 2. A negative
        // result means the row is scrolled above the screen.
        int flat = listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
        return flat - listView.getFirstVisiblePosition();
    }
}
