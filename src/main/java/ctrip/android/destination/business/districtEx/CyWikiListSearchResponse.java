/*
 * Answer of StrategySender.getCyWikiListSearchRequest for one page of one category; categoryList
 * starts as an empty list rather than null.
 */
package ctrip.android.destination.business.districtEx;

import java.util.ArrayList;

import ctrip.android.destination.business.districtEx.model.CywikiCategoryModelModel;
import ctrip.android.destination.business.soa.GsBaseResponse;

/**
 * One page of a category's guides, under the category's title.
 */
public class CyWikiListSearchResponse extends GsBaseResponse {
    public ArrayList<CywikiCategoryModelModel> categoryList = new ArrayList<>();
}
