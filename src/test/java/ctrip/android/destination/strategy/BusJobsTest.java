/*
 * Checks the bus jobs the module registers, using the GuideScreens helpers to open screens and
 * check their texts. waitShown is given the expected texts joined by |.
 */
package ctrip.android.destination.strategy;

import android.os.Bundle;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import ctrip.android.bus.Bus;
import ctrip.android.destination.business.districtEx.model.BaseInt10Model;
import ctrip.android.destination.view.common.GSGenericFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class BusJobsTest extends GuideScreens {

    @Test
    public void mainFragmentJobOpensHomeOneDistrictOrSeveral() {
        // MAIN with no extras opens the home screen, where the search button must be visible.
        GSGenericFragmentActivity home = call(MAIN);
        waitShown(home, "口袋攻略|已下载|江南古城|海滨度假|境外");
        assertEquals(View.VISIBLE, home.findViewById(R.id.mBtnSearch).getVisibility());

        Bundle one = new Bundle();
        // A single districtId opens that district's own page, which has no downloaded section.
        one.putInt("districtId", 14);
        one.putString("districtName", "杭州");
        GSGenericFragmentActivity district = call(MAIN, one);
        waitShown(district, "杭州口袋攻略|浙江|杭州|Hangzhou|9K");
        assertFalse(shown(district).contains("已下载"));

        ArrayList<BaseInt10Model> ids = new ArrayList<>();
        for (int id : new int[]{14, 61}) {
            BaseInt10Model m = new BaseInt10Model();
            m.value = id;
            ids.add(m);
        }
        // A districtIdsList of BaseInt10Model values opens a list of just those districts, in the
        // given order.
        Bundle several = new Bundle();
        several.putSerializable("districtIdsList", ids);
        GSGenericFragmentActivity list = call(MAIN, several);
        waitShown(list, "返回|口袋攻略|浙江|杭州|Hangzhou|9K|海南|三亚|Sanya|9K");
    }

    @Test
    public void lightFragmentJobOpensTheReaderOfTheGuide() {
        Bundle b = new Bundle();
        b.putInt("districtId", 14);
        // Opens the reader for district 14 with a twoLevelPageId and a keyword list; it must show
        // the overview tab and the text 2/5.
        b.putInt("twoLevelPageId", 1402);
        b.putStringArrayList("keywords", new ArrayList<>(Arrays.asList("西湖")));
        GSGenericFragmentActivity reader = call("destinationstrategy/GSStrategyLightFragment", b);
        waitShown(reader, "概览|2/5");
    }

    @Test
    public void h5ParametersJobGivesTheDownloadedIdsAsked() throws Exception {
        download("14");
        // Asked for [61,14] with only 14 downloaded, the job answers with just the downloaded id.
        Object answer = Bus.callData(host.host, "destination/h5paremeters", new Bundle(), new JSONArray("[61,14]"));
        assertEquals("{\"allPockets\":[14]}", answer.toString());
    }

    @Test
    public void countJobGivesTheNumberOfDownloadedGuides() throws Exception {
        // Starts with no downloads. After one download the count is 1, whether the job is called
        // with host.host or host.app.
        assertEquals(0, Bus.callData(host.host, "destinationstrategy/GSStrategyUtil"));
        download("61");
        assertEquals(1, Bus.callData(host.host, "destinationstrategy/GSStrategyUtil"));
        assertEquals(1, Bus.callData(host.app, "destinationstrategy/GSStrategyUtil"));
    }
}
