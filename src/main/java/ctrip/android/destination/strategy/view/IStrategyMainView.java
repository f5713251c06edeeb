/*
 * The guide list screen's view contract, with one setup entry point.
 */
package ctrip.android.destination.strategy.view;

public interface IStrategyMainView {

    /**
     * Builds the guide list screen: category column and the first category's guides.
     */
    void init();
}
