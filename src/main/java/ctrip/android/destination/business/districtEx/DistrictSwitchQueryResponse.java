/*
 * Answer of StrategySender.switchQuery: one server flag, false when the reply omits it.
 */
package ctrip.android.destination.business.districtEx;

import ctrip.android.destination.business.soa.GsBaseResponse;

public class DistrictSwitchQueryResponse extends GsBaseResponse {
    public boolean ifAllowWikiDownload;
}
