/*
 * Routes bus data jobs for the strategy module. doDataJob matches the job string
 * case-insensitively and either opens a strategy screen from Bundle arguments or answers a query
 * from the locally loaded strategy list. The two navigation jobs read their parameters from
 * args[0] and return null. The h5paremeters job intersects the destination ids in args[1] with the
 * loaded list and returns a JSONObject, and the GSStrategyUtil job returns the list size. The
 * async and URL entry points do no work, and doURLJob yields null.
 */
package ctrip.android.destination.strategy;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import ctrip.android.bus.BusObject;
import ctrip.android.destination.business.districtEx.model.BaseInt10Model;
import ctrip.android.destination.strategy.download.GSStrategyModel;
import ctrip.android.destination.strategy.light.GSStrategyLightFragment;
import ctrip.android.destination.strategy.util.GSStrategyUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 攻略模块的 Bus 入口，job 取值：
 * 攻略列表页："destinationstrategy/GSStrategyMainFragment"
 * 攻略详情页："destinationstrategy/GSStrategyLightFragment"
 * 攻略列表数量："destinationstrategy/GSStrategyUtil"
 * 攻略列表中匹配的目的地 id："destination/h5paremeters"
 */
public class DestinationStrategyBusObject extends BusObject{
	public DestinationStrategyBusObject(String host) {
		super(host);
	}

	@Override
	public String getHost() {
		return super.getHost();
	}

	@Override
	public void onBundleCreate() {

	}

	@Override
	public void doAsyncDataJob(Context context, String job,
			AsyncCallResultListener listener, Object... args) {
		
	}

	/**
	 * args[0] 记录 参数Bundle，args[1] 记录 目的地 id 的 JSONArray
	 */
	@Override
	public Object doDataJob(Context context, String job, Object... args) {
		// Stays null for an empty or unknown job, for both navigation jobs, and when the
		// h5paremeters lookup throws.
		Object result = null;

		if (!TextUtils.isEmpty(job)) {
			Bundle bundle = null;
			JSONArray cyDestinationId = new JSONArray();
			// Only the two navigation jobs need a FragmentActivity; the data-only jobs take any
			// context.
			FragmentActivity activity = context instanceof FragmentActivity ? (FragmentActivity) context : null;

			// args[1] is optional. Without it the id array stays empty and h5paremeters yields an
			// empty allPockets.
			// Other jobs of the "destination" host (addFootPrint) carry other arguments; they are
			// left alone so those jobs return null.
			if (args != null && args.length > 0 && (args[0] == null || args[0] instanceof Bundle)) {
				bundle = (Bundle) args[0];
				if (args.length >= 2 && args[1] != null)
				cyDestinationId = (JSONArray) args[1];
			}

			if ("destinationstrategy/GSStrategyMainFragment".equalsIgnoreCase(job)) {// home
				if (bundle != null) {
					// Bundle.getInt returns 0 when the key is missing, so an absent districtId
					// falls through to the list or default branch.
					int districtId = bundle.getInt("districtId");
					String districtName = bundle.getString("districtName");
					ArrayList<BaseInt10Model> districtIdsList = null;
					if (bundle.containsKey("districtIdsList"))
						districtIdsList = (ArrayList<BaseInt10Model>) bundle.getSerializable("districtIdsList");

					// A positive id wins over a list. With neither, the main screen opens with no
					// district.
					if (districtId > 0) {
						GS_StategyMainFragment.go(activity, districtId, districtName);
					} else if (districtIdsList != null) {
						GS_StategyMainFragment.go(activity, districtId, districtName, districtIdsList);
					} else {
						GS_StategyMainFragment.go(activity);
					}
				} else {
					GS_StategyMainFragment.go(activity);
				}

            } else if ("destinationstrategy/GSStrategyLightFragment".equalsIgnoreCase(job)) {
                // Without a Bundle this job does nothing. Missing int keys read as 0, and showMenu
                // also defaults to 0.
                if(bundle!= null) {
                    int districtId = bundle.getInt("districtId");
                    int twoLevelPageId = bundle.getInt("twoLevelPageId");
                    int threeLevelChildrenId = bundle.getInt("threeLevelChildrenId");
                    int showMenu = bundle.getInt("showMenu", 0);
                    ArrayList<String> listKeyWords = bundle.getStringArrayList("keywords");
                    GSStrategyLightFragment.goTo(activity, districtId, twoLevelPageId, threeLevelChildrenId, showMenu,listKeyWords);
                }

			} else if ("destination/h5paremeters".equalsIgnoreCase(job)) {
				ArrayList<GSStrategyModel> list = GSStrategyUtil
						.getLoadStrategyListV2();
				JSONArray matchedIds = new JSONArray();
				try {
					JSONObject localJson = new JSONObject();
					// Each input id is compared with every loaded strategy, so duplicates on
					// either side give repeated entries. For example, input [2, 5] against loaded
					// ids [5, 7] yields allPockets [5]. An element that does not parse as an int
					// throws, the catch swallows it, and result stays null.
					for (int i = 0; i < cyDestinationId.length(); i++) {
						for (GSStrategyModel strategy : list) {
							if (strategy.cyDestinationId == Integer
									.parseInt(cyDestinationId.get(i).toString())) {
								matchedIds.put(strategy.cyDestinationId);
							}
						}
					}
					localJson.put("allPockets", matchedIds);
					result = localJson;
					
				} catch (Exception e) {
				}

			} else if ("destinationstrategy/GSStrategyUtil".equalsIgnoreCase(job)) {
				// The count is boxed into the Object result as an Integer.
				result = GSStrategyUtil.getLoadStrategyListV2().size();
			}
		}
		return result;
	}

	@Override
	public void doAsyncURLJob(Context context, String job,
			AsyncCallResultListener listener) {
		
	}

	@Override
	public Object doURLJob(Context context, String job) {
		return null;
	}
}
