/*
 * Answer carrying the server's current hash for each guide as CyWikiDataBean entries; the list
 * starts empty rather than null.
 */
package ctrip.android.destination.business.soa.response;

import java.util.ArrayList;

import ctrip.android.destination.business.soa.GsBaseResponse;
import ctrip.android.destination.business.soa.bean.CyWikiDataBean;

public class CyWikiInfoByDistrictIdResponse extends GsBaseResponse {
    public ArrayList<CyWikiDataBean> cyWikiDatas = new ArrayList<>();
}
