/*
 * Builds the contents screen's category tree from a book's JSON, and answers whether the
 * contents-screen download of a guide is complete. formatJson serves both the live guide and the
 * books GSStrategySearchUtil reads from storage, so it fixes the shape search walks: category,
 * then page, then parts whose sections are kept as JSON text. The opt getters turn missing values
 * into empty strings or 0. Null entries are skipped rather than failing the whole book.
 */
package ctrip.android.destination.strategy.util;

import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ctrip.android.destination.strategy.download.GSStrategyModel;
import ctrip.android.destination.strategy.light.entity.ThreeLevelChildren;
import ctrip.android.destination.strategy.model.entity.OneCategoryEntity;
import ctrip.android.destination.strategy.model.entity.OnePageEntity;
import ctrip.android.destination.strategy.model.entity.OnePageItemParentEntity;
import ctrip.android.destination.view.support.imageload.ImageLoaderHelper;

public class GSStrategyHelper {

    /**
     * Reads a book (a JSON array of categories, each with its pages and their children) into the
     * contents screen's tree. A child's sections stay raw JSON text; a page's own sections form a
     * first child with the reader's virtual-child id, so a hit in them opens that part.
     */
    public static ArrayList<OneCategoryEntity> formatJson(JSONArray book) {
        ArrayList<OneCategoryEntity> categories = new ArrayList<>();
        if (book == null) {
            return categories;
        }
        for (int i = 0; i < book.length(); i++) {
            JSONObject c = book.optJSONObject(i);
            if (c == null) {
                continue;
            }
            OneCategoryEntity category = new OneCategoryEntity();
            category.catalog_name = c.optString("catalog_name");
            category.catalog_ename = c.optString("catalog_ename");
            category.catalog_imageurl = c.optString("catalog_imageurl");
            category.category_type = c.optInt("category_type");
            category.total_size = c.optInt("total_size");
            category.IsOverSeas = c.optBoolean("IsOverSeas");
            JSONArray pages = c.optJSONArray("pages");
            for (int j = 0; pages != null && j < pages.length(); j++) {
                JSONObject p = pages.optJSONObject(j);
                if (p == null) {
                    continue;
                }
                OnePageEntity page = new OnePageEntity();
                // index is the position in the JSON array, counting any null entries that were
                // skipped, so it can differ from the page's place in category.pages.
                page.index = j;
                page.onePageId = p.optInt("id");
                page.title = p.optString("title");
                // Each page carries its category's type and name so it can be saved or shown
                // without its category; the read history keeps catalog_name this way.
                page.category_type = category.category_type;
                page.catalog_name = category.catalog_name;
                JSONArray own = p.optJSONArray("sections");
                // The page's own sections are added first, so when present they are child 0 and
                // search reports them with childPosition 0.
                if (own != null && own.length() > 0) {
                    page.children.add(parent(ThreeLevelChildren.VIRTUAL_CHILD_ID, page.title, own));
                }
                JSONArray children = p.optJSONArray("children");
                for (int k = 0; children != null && k < children.length(); k++) {
                    JSONObject child = children.optJSONObject(k);
                    if (child != null) {
                        page.children.add(parent(child.optInt("id"), child.optString("title"), child.optJSONArray("sections")));
                    }
                }
                category.pages.add(page);
            }
            categories.add(category);
        }
        return categories;
    }

    private static OnePageItemParentEntity parent(int id, String title, JSONArray sections) {
        OnePageItemParentEntity parent = new OnePageItemParentEntity();
        parent.onePageItemParentSectionId = id;
        parent.title = title;
        // Missing sections become "[]", so the text always parses as a JSON array when search
        // reads it back.
        parent.onePageItemChildSections = sections == null ? "[]" : sections.toString();
        return parent;
    }

    /**
     * Whether the contents screen's download of this guide is complete.
     */
    public static boolean isStrategyDownloaded(int districtId) {
        GSStrategyModel m = GSStrategyUtil.findModel(GSStrategyUtil.GUIDE_RECORD, districtId);
        // Both conditions must hold: a record at 100 percent whose status is not AllDownLoad, or
        // the reverse, still counts as not downloaded.
        return m != null && m.progress == 100 && m.downLoadStatus == GSStrategyModel.GSStrategyDownLoadStatus.AllDownLoad;
    }

    public static void displayImage(ImageView imageView, String url) {
        ImageLoaderHelper.displayImage(imageView, url);
    }
}
