/*
 * Presenter that drives the search view's setup, shows or hides the keyboard, and keeps the picked
 * guides as one JSON array string under a single preference key. Each write reads the whole list
 * back, edits it and writes all of it again; nothing caches the list between calls. Preferences
 * are reached through the fragment's activity.
 */
package ctrip.android.destination.strategy.presenter;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import ctrip.android.destination.business.districtEx.model.SimpleCyWikiModelModel;
import ctrip.android.destination.sender.destination.help.PreferencesHelper;
import ctrip.android.destination.strategy.view.IStrategySearchView;
import ctrip.android.destination.view.util.KeyboardUtil;
import ctrip.foundation.imm.CtripInputMethodManager;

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
        // Listeners are set up before the saved history is shown.
        view.initListener();
        view.loadSearchHistory();
    }

    public void showKeyBoard(EditText editText) {
        KeyboardUtil.keyboardOn(fragment, editText);
    }

    public void hidKeyBoard(EditText editText) {
        CtripInputMethodManager.hideSoftInput(editText);
    }

    /**
     * The picked guides, latest first.
     */
    public ArrayList<SimpleCyWikiModelModel> getDataFromSearchedHistory() {
        // Empty, missing or unreadable JSON yields an empty list, never null; a parse error is
        // printed and dropped.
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
        // Walks backwards so removing an entry does not shift the ones still to be checked; guides
        // match by districtId and every match goes, so e.g. [7, 3, 7] plus a pick of 7 becomes [7,
        // 3].
        for (int i = history.size() - 1; i >= 0; i--) {
            if (history.get(i).districtId == model.districtId) {
                history.remove(i);
            }
        }
        // Index 0 is the newest, which gives the latest-first order on reading.
        history.add(0, model);
        preferences().putString(KEY_SEARCH_HISTORY, JSON.toJSONString(history));
    }

    public void clearSearchHistoryData() {
        // Stores an empty string rather than removing the key; getDataFromSearchedHistory reads
        // that as no history.
        preferences().putString(KEY_SEARCH_HISTORY, "");
    }

    private PreferencesHelper preferences() {
        return PreferencesHelper.getInstance(fragment.getActivity());
    }
}
