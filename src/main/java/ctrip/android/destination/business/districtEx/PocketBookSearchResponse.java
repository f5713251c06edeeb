/*
 * Answer of StrategySender.PocketBookSearch, the keyword search inside one district's guide; the
 * result list starts empty rather than null.
 */
package ctrip.android.destination.business.districtEx;

import java.util.ArrayList;

import ctrip.android.destination.business.districtEx.model.PocketBookSearchInfoModel;
import ctrip.android.destination.business.soa.GsBaseResponse;

public class PocketBookSearchResponse extends GsBaseResponse {
    public ArrayList<PocketBookSearchInfoModel> searchResultList = new ArrayList<>();
}
