/*
 * Flattens the server's guide groups into one list of rows for the guide list adapter. Each group
 * that has books adds a title row carrying the group name, followed by one book row per guide.
 * Both public entry points share parseGroups, so a category page and a district list produce the
 * same row shape. Every copied string is turned from null into empty, so the adapter can bind it
 * directly.
 */
package ctrip.android.destination.strategy.util;

import java.util.ArrayList;

import ctrip.android.destination.business.districtEx.model.CyWikiModel;
import ctrip.android.destination.business.districtEx.model.CywikiCategoryModelModel;
import ctrip.android.destination.strategy.GSStrategyBooksAdapter;
import ctrip.android.destination.strategy.download.GSStrategyModel;

/**
 * Turns the server's guide groups into the guide list's rows: a title row (viewType 0) before the
 * book rows (viewType 1) of each group.
 */
public class GSStrategyDatParser {

    /**
     * The guides of one category page.
     */
    public ArrayList<GSStrategyModel> getParseBooksData(ArrayList<CywikiCategoryModelModel> categoryList) {
        return parseGroups(categoryList);
    }

    /**
     * The guides of one or more districts, grouped by parent district.
     */
    public ArrayList<GSStrategyModel> getParseListBooksData(ArrayList<CywikiCategoryModelModel> cyWikiDatasList) {
        return parseGroups(cyWikiDatasList);
    }

    private ArrayList<GSStrategyModel> parseGroups(ArrayList<CywikiCategoryModelModel> groups) {
        ArrayList<GSStrategyModel> rows = new ArrayList<>();
        // A null input gives an empty list rather than null.
        if (groups == null) {
            return rows;
        }
        for (CywikiCategoryModelModel group : groups) {
            // A group with no books adds no title either, so two groups with 2 and 0 books give
            // three rows: title, book, book. A group holding only null entries still passes this
            // check and yields a lone title row.
            if (group == null || group.cyWikiList == null || group.cyWikiList.isEmpty()) {
                continue;
            }
            GSStrategyModel title = new GSStrategyModel();
            title.viewType = GSStrategyBooksAdapter.TITLE_TYPE;
            title.parentDistrictName = nonNull(group.categoryName);
            rows.add(title);
            for (CyWikiModel wiki : group.cyWikiList) {
                if (wiki != null) {
                    rows.add(toBook(wiki));
                }
            }
        }
        return rows;
    }

    private GSStrategyModel toBook(CyWikiModel wiki) {
        GSStrategyModel m = new GSStrategyModel();
        m.viewType = GSStrategyBooksAdapter.BOOK_TYPE;
        // cyDestinationId is the id the download records in GSStrategyUtil are matched on.
        m.cyDestinationId = wiki.districtId;
        m.NameZhCn = nonNull(wiki.districtName);
        m.NameEn = nonNull(wiki.districtEName);
        m.ImageUrl = nonNull(wiki.coverImageUrl);
        m.JsonUrl = nonNull(wiki.jsonUrl);
        m.JsonHash = nonNull(wiki.jsonHash);
        m.wikiSize = nonNull(wiki.wikiSize);
        m.isNew = wiki.isNew;
        m.parentDistrictName = nonNull(wiki.parentDistrictName);
        return m;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
