/*
 * Group of guides used by several answers: a category, where totalCount gives its size, or a
 * district section, where cyWikiList holds the guides themselves.
 */
package ctrip.android.destination.business.districtEx.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A titled group of guides: a category (with its guide count) or a district section.
 */
public class CywikiCategoryModelModel implements Serializable {
    public int categoryId;
    public String categoryName = "";
    public int totalCount;
    public ArrayList<CyWikiModel> cyWikiList = new ArrayList<>();
}
