/*
 * Turns each guide list or search request into a parameter map and a server path, and sends it
 * through GsSoaManager.sender by way of the private send. send adapts the caller's DataEvent to a
 * GsHttpCallBack, so results and failures reach the DataEvent on the main thread. The class keeps
 * no state, so one shared instance serves every caller.
 */
package ctrip.android.destination.sender.destination.inter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ctrip.android.basebusiness.sotp.models.ResponseModel;
import ctrip.android.destination.business.districtEx.CyWikiCategoryListSearchResponse;
import ctrip.android.destination.business.districtEx.CyWikiListSearchResponse;
import ctrip.android.destination.business.districtEx.CyWikiSearchResponse;
import ctrip.android.destination.business.districtEx.DistrictSwitchQueryResponse;
import ctrip.android.destination.business.districtEx.GetCyWikisByParentDistrictIdResponse;
import ctrip.android.destination.business.districtEx.PocketBookSearchResponse;
import ctrip.android.destination.business.districtEx.model.BaseInt10Model;
import ctrip.android.destination.business.soa.GsBaseResponse;
import ctrip.android.destination.business.soa.GsHttpCallBack;
import ctrip.android.destination.business.soa.GsSoaManager;
import ctrip.android.destination.sender.destination.core.DataEvent;
import ctrip.android.http.BaseHTTPRequest;

/**
 * The guide list and search calls of the guide server (paths listed at the top of the stand-in
 * guideserver.GuideServer); answers arrive on the main thread.
 */
public class StrategySender {

    public void getCyWikiCategoryListSearch(DataEvent<CyWikiCategoryListSearchResponse> event) {
        // An empty map is sent, which serializes as an empty JSON object.
        send("/cywikicategorylistsearch", new HashMap<String, Object>(), CyWikiCategoryListSearchResponse.class, event);
    }

    /**
     * pageIndex and pageCount are sent unchanged; no range is checked here.
     */
    public void getCyWikiListSearchRequest(DataEvent<CyWikiListSearchResponse> event, int categoryId, int pageIndex, int pageCount) {
        Map<String, Object> params = new HashMap<>();
        params.put("categoryId", categoryId);
        params.put("pageIndex", pageIndex);
        params.put("pageCount", pageCount);
        send("/cywikilistsearch", params, CyWikiListSearchResponse.class, event);
    }

    /**
     * districtIds and districtId are both sent; type is passed through as given.
     */
    public void getCyWikisByParentDistrictId(DataEvent<GetCyWikisByParentDistrictIdResponse> event, ArrayList<BaseInt10Model> districtIds, int districtId, int type) {
        Map<String, Object> params = new HashMap<>();
        // A null list is replaced by an empty one, so the body always carries an array under
        // districtIds.
        params.put("districtIds", districtIds != null ? districtIds : new ArrayList<BaseInt10Model>());
        params.put("districtId", districtId);
        params.put("type", type);
        send("/getcywikisbyparentdistrictid", params, GetCyWikisByParentDistrictIdResponse.class, event);
    }

    public void switchQuery(DataEvent<DistrictSwitchQueryResponse> event) {
        send("/districtswitchquery", new HashMap<String, Object>(), DistrictSwitchQueryResponse.class, event);
    }

    public void doCyWikiSearch(DataEvent<CyWikiSearchResponse> event, String keyword) {
        Map<String, Object> params = new HashMap<>();
        // keyword is sent as given, with no trimming or length check.
        params.put("keyword", keyword);
        send("/cywikisearch", params, CyWikiSearchResponse.class, event);
    }

    /**
     * Searches within one district's guide; districtId and keyword are sent as given.
     */
    public void PocketBookSearch(DataEvent<PocketBookSearchResponse> event, int districtId, String keyword) {
        Map<String, Object> params = new HashMap<>();
        params.put("districtId", districtId);
        params.put("keyword", keyword);
        send("/pocketbooksearch", params, PocketBookSearchResponse.class, event);
    }

    /**
     * The anonymous callback overrides the Object success, so it receives the parsed object and
     * hands it to the DataEvent's Object onSuccess, which casts it for the typed overload.
     */
    private <T extends GsBaseResponse> void send(String path, Map<String, Object> params, Class<T> cls, final DataEvent<T> event) {
        GsSoaManager.sender(path, params, cls, new GsHttpCallBack<T>() {
            @Override
            public void success(Object response) {
                event.onSuccess(response);
            }

            @Override
            public void fail(BaseHTTPRequest request, Exception e) {
                // Every failure is reported with status -1; String.valueOf turns a null exception
                // message into the text "null" rather than throwing.
                event.onFail(-1, new ResponseModel(-1, String.valueOf(e.getMessage())));
            }
        });
    }
}
