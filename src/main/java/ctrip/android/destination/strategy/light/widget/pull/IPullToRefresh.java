/*
 * Contract for a pull-to-refresh view. It exposes animation durations for the header and footer,
 * the refreshing and loading state, the header and footer heights, and calls that animate each one
 * to its active or normal position.
 */
package ctrip.android.destination.strategy.light.widget.pull;

/**
 * Implement this interface enables it to support PullToRefresh.
 * 
 */
public interface IPullToRefresh {

	int getDurationHeaderToRefreshing();

	int getDurationHeaderToNormal();

	int getDurationFooterToLoading();

	int getDurationFooterToNormal();

	boolean isRefreshing();

	boolean isLoading();

	boolean isEnableTouchWhileRefreshingOrLoading();

	int getHeaderViewHeight();

	int getLoadMoreViewHeight();

	void smoothScrollHeaderToRefreshing();

	void smoothScrollHeaderToNormal();

	void smoothScrollFooterToLoading();

	void smoothScrollFooterToNormal();
}
