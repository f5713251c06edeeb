/*
 * Answer describing a guide's structure: its category list with each category's pages, plus names,
 * share image, whole-book size and download address.
 */
package ctrip.android.destination.repository.remote.models.http;

import java.util.ArrayList;

import ctrip.android.destination.business.soa.GsBaseResponse;

/**
 * A guide's catalogue: its categories and pages without their content.
 */
public class GetNewPocketBookTagResponse extends GsBaseResponse {
    /**
     * Each entry is one category, whose pages list gives every page's title and address.
     */
    public ArrayList<PocketBookNewTagDtoListBean> pocketBookNewTagDtoList = new ArrayList<>();
    public String districtName = "";
    public String shareImageUrl = "";
    public String pocketBookName = "";
    /** Size of the whole book in kilobytes. */
    public int totalSize;
    /** Address of the whole book JSON. */
    public String downloadUrl = "";
}
