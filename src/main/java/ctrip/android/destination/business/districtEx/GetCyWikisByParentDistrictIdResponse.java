/*
 * Answer of StrategySender.getCyWikisByParentDistrictId; each element is a
 * CywikiCategoryModelModel used as a titled section carrying its own list of CyWikiModel guides.
 */
package ctrip.android.destination.business.districtEx;

import java.util.ArrayList;

import ctrip.android.destination.business.districtEx.model.CywikiCategoryModelModel;
import ctrip.android.destination.business.soa.GsBaseResponse;

/**
 * The guides of one district or of a list of districts, grouped under section titles.
 */
public class GetCyWikisByParentDistrictIdResponse extends GsBaseResponse {
    public ArrayList<CywikiCategoryModelModel> cyWikiDatasList = new ArrayList<>();
}
