package ctrip.android.destination.strategy.presenter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import ctrip.android.destination.business.districtEx.model.SimpleCyWikiModelModel;
import ctrip.android.destination.sender.destination.help.PreferencesHelper;
import ctrip.android.destination.strategy.view.IStrategySearchView;

/**
 * The guide search screen's keyboard and its history of picked guides, kept in preferences.
 */
public class StrategySearchPresenterCompl {

    private static final String KEY_SEARCH_HISTORY = "STRATEGY_SEARCH_HISTORY";

    private final Fragment fragment;
    private final IStrategySearchView view;

    public StrategySearchPresenterCompl(Fragment fragment, IStrategySearchView view) {
        this.fragment = fragment;
        this.view = view;
    }

    public void init() {
        view.initListener();
        view.loadSearchHistory();
    }

    public void showKeyBoard(final EditText editText) {
        editText.requestFocus();
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    public void hidKeyBoard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * The picked guides, latest first.
     */
    public ArrayList<SimpleCyWikiModelModel> getDataFromSearchedHistory() {
        ArrayList<SimpleCyWikiModelModel> history = new ArrayList<>();
        String json = preferences().getString(KEY_SEARCH_HISTORY);
        if (!TextUtils.isEmpty(json)) {
            try {
                List<SimpleCyWikiModelModel> saved = JSON.parseArray(json, SimpleCyWikiModelModel.class);
                if (saved != null) {
                    history.addAll(saved);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return history;
    }

    /**
     * Puts the pick first; an earlier pick of the same guide leaves its place.
     */
    public void putDataToSearchedHistory(SimpleCyWikiModelModel model) {
        ArrayList<SimpleCyWikiModelModel> history = getDataFromSearchedHistory();
        for (int i = history.size() - 1; i >= 0; i--) {
            if (history.get(i).districtId == model.districtId) {
                history.remove(i);
            }
        }
        history.add(0, model);
        preferences().putString(KEY_SEARCH_HISTORY, JSON.toJSONString(history));
    }

    public void clearSearchHistoryData() {
        preferences().putString(KEY_SEARCH_HISTORY, "");
    }

    private PreferencesHelper preferences() {
        return PreferencesHelper.getInstance(fragment.getActivity());
    }
}
