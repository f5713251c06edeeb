/*
 * Presenter that hands the main screen's setup to its view: initUIView only calls the view's init.
 */
package ctrip.android.destination.strategy.presenter;

import android.support.v4.app.Fragment;

import ctrip.android.destination.strategy.view.IStrategyMainView;

public class IStrategyMainPresenterCompl {
    private final IStrategyMainView view;

    public IStrategyMainPresenterCompl(Fragment fragment, IStrategyMainView view) {
        this.view = view;
    }

    public void initUIView() {
        view.init();
    }
}
