/*
 * Callback with the scroll offset, the pull-down distance and whether a touch is in progress.
 */
package ctrip.android.destination.strategy.light.widget.pull;

public interface OnOverScrollListener {

    void onOverScroll(int scrollY, int pullDownY, boolean isTouching);
}
