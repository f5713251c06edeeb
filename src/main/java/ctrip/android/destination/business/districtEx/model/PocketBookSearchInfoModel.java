/*
 * Plain data of one in-guide search hit from PocketBookSearchResponse; both fields start empty
 * rather than null.
 */
package ctrip.android.destination.business.districtEx.model;

import java.io.Serializable;

/**
 * A hit of the in-guide search: the text shown and the page it opens.
 */
public class PocketBookSearchInfoModel implements Serializable {
    public String showText = "";
    public String url = "";
}
