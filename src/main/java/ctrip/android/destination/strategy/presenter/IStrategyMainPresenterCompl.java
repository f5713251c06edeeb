package ctrip.android.destination.strategy.presenter;

import android.support.v4.app.Fragment;

import ctrip.android.destination.strategy.view.IStrategyMainView;

public class IStrategyMainPresenterCompl {
    private final Fragment fragment;
    private final IStrategyMainView view;

    public IStrategyMainPresenterCompl(Fragment fragment, IStrategyMainView view) {
        this.fragment = fragment;
        this.view = view;
    }

    public void initUIView() {
        view.init();
    }
}
