/*
 * Answer of StrategySender.getCyWikiCategoryListSearch, which sends no parameters; fastjson fills
 * categoryList from the server's JSON.
 */
package ctrip.android.destination.business.districtEx;

import java.util.ArrayList;

import ctrip.android.destination.business.districtEx.model.CywikiCategoryModelModel;
import ctrip.android.destination.business.soa.GsBaseResponse;

/**
 * The guide categories with their guide counts.
 */
public class CyWikiCategoryListSearchResponse extends GsBaseResponse {
    public ArrayList<CywikiCategoryModelModel> categoryList = new ArrayList<>();
}
