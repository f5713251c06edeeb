/*
 * Over-scroll listener that is also told when a touch goes down and up.
 */
package ctrip.android.destination.strategy.light.widget.pull;

public interface OnComputeScrollListener extends OnOverScrollListener {

    void onActionDown();
    void onActionUp();
}
