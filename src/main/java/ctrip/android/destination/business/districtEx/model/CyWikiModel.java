/*
 * Plain data of one guide as the server lists it; the string fields start as empty text rather
 * than null.
 */
package ctrip.android.destination.business.districtEx.model;

import java.io.Serializable;

/**
 * One guide as the guide lists show it.
 */
public class CyWikiModel implements Serializable {
    public long districtId;
    public String districtName = "";
    public String districtEName = "";
    public String parentDistrictName = "";
    public String coverImageUrl = "";
    public String jsonUrl = "";
    public String jsonHash = "";
    public String wikiSize = "";
    public boolean isNew;
}
