/*
 * Answer of StrategySender.doCyWikiSearch: the guides matching a keyword, plus the links to offer
 * instead.
 */
package ctrip.android.destination.business.districtEx;

import java.util.ArrayList;

import ctrip.android.destination.business.districtEx.model.SimpleCyWikiModelModel;
import ctrip.android.destination.business.districtEx.model.WikiLinkDataModel;
import ctrip.android.destination.business.soa.GsBaseResponse;

public class CyWikiSearchResponse extends GsBaseResponse {
    public ArrayList<SimpleCyWikiModelModel> cyWikiList = new ArrayList<>();
    /**
     * Flag sent alongside wikiLinkDataList; that list is filled from the reply whether or not the
     * flag is set.
     */
    public boolean needShowLink;
    public ArrayList<WikiLinkDataModel> wikiLinkDataList = new ArrayList<>();
}
