/*
 * One entry of CyWikiSearchResponse.cyWikiList; its district id is an int, while CyWikiModel uses
 * a long.
 */
package ctrip.android.destination.business.districtEx.model;

import java.io.Serializable;

/**
 * A guide search hit.
 */
public class SimpleCyWikiModelModel implements Serializable {
    public int districtId;
    public String cyWikiName = "";
    public String districtName = "";
}
