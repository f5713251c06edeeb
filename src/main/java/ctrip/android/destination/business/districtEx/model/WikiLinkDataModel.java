/*
 * Entry of CyWikiSearchResponse.wikiLinkDataList; linkType holds the server's raw int, and no code
 * here checks its value.
 */
package ctrip.android.destination.business.districtEx.model;

import java.io.Serializable;

/**
 * A link suggested when a guide search finds nothing: type 3 destination, 6 trip, 7 travel note.
 */
public class WikiLinkDataModel implements Serializable {
    public int linkType;
    public String title = "";
    public String linkUrl = "";
}
