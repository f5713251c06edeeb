/*
 * The search screen's contract: wiring its listeners and loading its saved history.
 */
package ctrip.android.destination.strategy.view;

public interface IStrategySearchView {

    void initListener();

    void loadSearchHistory();
}
