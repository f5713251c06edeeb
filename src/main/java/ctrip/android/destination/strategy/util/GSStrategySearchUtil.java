/*
 * Finds the parts of a guide that mention the typed words and hands them to a callback, best
 * first. doSearch splits the keyword into distinct words, gets the guide tree from guide(),
 * flattens each part's section JSON into plain text with collectText, and scores the title and
 * text with count. Each result is a new part object carrying its score, page id and child index,
 * so the caller can open the reader at that part. Everything runs on the calling thread, and the
 * callback is invoked before doSearch returns, even when nothing matched.
 */
package ctrip.android.destination.strategy.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ctrip.android.destination.strategy.download.GSStrategyModel;
import ctrip.android.destination.strategy.model.entity.OneCategoryEntity;
import ctrip.android.destination.strategy.model.entity.OnePageEntity;
import ctrip.android.destination.strategy.model.entity.OnePageItemParentEntity;
import ctrip.android.destination.strategy.newdownload.Retroload;

/**
 * Searches one guide, the one {@link GSStrategyBus} holds when it is that district's, else the
 * district's downloaded book: the parts of every page, by title and by the text of their sections.
 */
public class GSStrategySearchUtil {

    public interface GSSearchCallback {
        void onSuccess(ArrayList<OnePageItemParentEntity> result, ArrayList<String> words);
    }

    /**
     * One occurrence in a title counts as much as ten in the text.
     */
    private static final int TITLE_WEIGHT = 10;
    /**
     * Only these keys of each section object are searched. A missing key appends an empty line.
     */
    private static final String[] TEXT_KEYS = {"Title", "Introduce", "title", "description"};
    private static final GSStrategySearchUtil INSTANCE = new GSStrategySearchUtil();

    public static GSStrategySearchUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Every part holding one of the keyword's words, best first; a title hit weighs more than a
     * hit in the text. {@code parentPageIndex} is the page id the reader opens.
     */
    public void doSearch(int districtId, String keyword, GSSearchCallback callback) throws JSONException {
        ArrayList<String> words = new ArrayList<>();
        // Words are split on runs of whitespace, and duplicates are dropped by exact,
        // case-sensitive comparison. "Park park" therefore keeps both words, and because count
        // lowercases, a part matching them scores twice.
        for (String w : keyword.trim().split("\\s+")) {
            if (!TextUtils.isEmpty(w) && !words.contains(w)) {
                words.add(w);
            }
        }
        ArrayList<OnePageItemParentEntity> result = new ArrayList<>();
        // A blank keyword gives no words, so the callback receives an empty list and the guide is
        // never read.
        if (!words.isEmpty()) {
            for (OneCategoryEntity category : guide(districtId)) {
                for (OnePageEntity page : category.pages) {
                    for (int i = 0; i < page.children.size(); i++) {
                        OnePageItemParentEntity part = page.children.get(i);
                        StringBuilder text = new StringBuilder();
                        // The section text is parsed again for every part on every search. A
                        // stored value that is not a JSON array throws JSONException out of
                        // doSearch.
                        collectText(new JSONArray(part.onePageItemChildSections == null ? "[]" : part.onePageItemChildSections), text);
                        int score = 0;
                        for (String w : words) {
                            // Example: for the words "temple" and "gate", a part titled "Temple"
                            // whose text holds "temple" twice and "gate" once scores 10 + 2 + 0 +
                            // 1 = 13.
                            score += TITLE_WEIGHT * count(part.title, w) + count(text.toString(), w);
                        }
                        if (score > 0) {
                            OnePageItemParentEntity hit = new OnePageItemParentEntity();
                            hit.onePageItemParentSectionId = part.onePageItemParentSectionId;
                            hit.title = part.title;
                            hit.onePageItemChildSections = part.onePageItemChildSections;
                            hit.searchScore = score;
                            hit.parentPageIndex = page.onePageId;
                            // childPosition is the index in page.children, where 0 is the page's
                            // own sections when the page has any.
                            hit.childPosition = i;
                            result.add(hit);
                        }
                    }
                }
            }
        }
        Collections.sort(result, new Comparator<OnePageItemParentEntity>() {
            @Override
            public int compare(OnePageItemParentEntity a, OnePageItemParentEntity b) {
                // Sorts by descending score. Collections.sort is stable, so parts with equal
                // scores keep their order in the guide.
                return b.searchScore - a.searchScore;
            }
        });
        callback.onSuccess(result, words);
    }

    /** The district's guide: GSStrategyBus's when it holds that district, else a downloaded book, else none. */
    private static ArrayList<OneCategoryEntity> guide(int districtId) throws JSONException {
        // After a reset the bus holds district 0, so a search for 0 gets its empty tree.
        if (GSStrategyBus.getInstance().getDistrictId() == districtId) {
            return GSStrategyBus.getInstance().getCategoryList();
        }
        // The whole book stored by Retroload is tried before the contents screen's JSON file.
        // formatJson(null) turns a guide found in neither into an empty tree.
        String book = Retroload.getInstance().getBookStringByContent(String.valueOf(districtId));
        if (book != null) {
            return GSStrategyHelper.formatJson(new JSONArray(book));
        }
        GSStrategyModel m = GSStrategyUtil.findModel(GSStrategyUtil.GUIDE_RECORD, districtId);
        return GSStrategyHelper.formatJson(m == null ? null : GSStrategyUtil.readJsonUrlToArray(String.valueOf(districtId), m.JsonUrl));
    }

    /**
     * Walks arrays and objects depth first. Any other value, including the null from a missing
     * subsections array, adds nothing.
     */
    private static void collectText(Object node, StringBuilder out) throws JSONException {
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                collectText(array.get(i), out);
            }
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (String key : TEXT_KEYS) {
                out.append(object.optString(key)).append('\n');
            }
            collectText(object.optJSONArray("subsections"), out);
        }
    }

    private static int count(String text, String word) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        // Locale.ROOT keeps the lowercasing independent of the device language.
        String t = text.toLowerCase(Locale.ROOT);
        String w = word.toLowerCase(Locale.ROOT);
        int n = 0;
        // The search resumes after each match, so overlapping matches are not counted: "aa" in
        // "aaa" counts once.
        for (int at = t.indexOf(w); at >= 0; at = t.indexOf(w, at + w.length())) {
            n++;
        }
        return n;
    }
}
