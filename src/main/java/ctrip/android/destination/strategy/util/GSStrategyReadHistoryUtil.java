/*
 * Stores the page a reader last opened in each guide as a small JSON object in preferences, under
 * a key built from the district id, and reads it back for the contents screen. Saving also posts
 * an event so that screens already open can refresh.
 */
package ctrip.android.destination.strategy.util;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import org.greenrobot.eventbus.EventBus;

import ctrip.android.destination.sender.destination.help.PreferencesHelper;
import ctrip.android.destination.strategy.model.entity.OnePageEntity;
import ctrip.android.destination.strategy.model.entity.event.SaveHistoryEvent;

/**
 * The page of a guide last opened from its contents screen, one per guide, kept in preferences.
 */
public class GSStrategyReadHistoryUtil {

    private static final String KEY_PREFIX = "STRATEGY_READ_HISTORY_";

    /**
     * The page last opened in this guide, or null when none was.
     */
    public static OnePageEntity getHistory(Context context, int districtId) {
        // For example, district 42 is stored under STRATEGY_READ_HISTORY_42. Missing or empty text
        // means no history.
        String json = PreferencesHelper.getInstance(context).getString(KEY_PREFIX + districtId);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Stored text that fastjson cannot parse is treated as no history instead of raising
            // an error.
            return JSON.parseObject(json, OnePageEntity.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveHistory(Context context, int districtId, OnePageEntity page) {
        // Only the id, title and catalog name are kept, so the history read back has no children
        // and a default index.
        OnePageEntity history = new OnePageEntity();
        history.onePageId = page.onePageId;
        history.title = page.title;
        history.catalog_name = page.catalog_name;
        PreferencesHelper.getInstance(context).putString(KEY_PREFIX + districtId, JSON.toJSONString(history));
        // The event is posted after the write, so a listener that calls getHistory sees the new
        // page.
        EventBus.getDefault().post(new SaveHistoryEvent());
    }
}
