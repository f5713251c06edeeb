/*
 * Robolectric tests of the two guide searches: the general one opened by
 * GS_StrategySearchFragment.goTo, and the in-guide one opened from a contents screen's search
 * button. They check server hits, the link and local-search fallbacks, the order and clearing of
 * search history, and that a late answer for an older keyword is dropped. They also check the tree
 * built by GSStrategyHelper.formatJson and the local ranking over it. Screens are read through
 * ContentsTest's text and view helpers, and HostRule supplies the server and the host activity.
 */
package ctrip.android.destination.strategy;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ctrip.android.destination.business.soa.GsSoaManager;
import ctrip.android.destination.strategy.light.entity.ThreeLevelChildren;
import ctrip.android.destination.strategy.model.entity.OneCategoryEntity;
import ctrip.android.destination.strategy.model.entity.OnePageEntity;
import ctrip.android.destination.strategy.model.entity.OnePageItemParentEntity;
import ctrip.android.destination.strategy.newdownload.Retroload;
import ctrip.android.destination.strategy.util.GSStrategyBus;
import ctrip.android.destination.strategy.util.GSStrategyHelper;
import ctrip.android.destination.strategy.util.GSStrategySearchUtil;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static ctrip.android.destination.strategy.ContentsTest.find;
import static ctrip.android.destination.strategy.ContentsTest.reader;
import static ctrip.android.destination.strategy.ContentsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ListView creates views only for rows it can show; the 1600dp height gives the lists room to lay
 * out every row the assertions read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SearchTest {
    @Rule
    public HostRule host = new HostRule();

    // server hits → reader and history; no hits → links with hideBrandTip=1; empty box → history; clear; cancel
    @Test
    public void guideSearch() {
        Activity s = openGuideSearch();
        EditText box = s.findViewById(R.id.etKeyword);
        box.setText("杭州");
        // Typing starts a server search; a hit row shows the guide name joined with its province.
        host.waitFor(() -> texts(s).contains("杭州口袋攻略,浙江"));
        ((ListView) s.findViewById(R.id.result_list)).performItemClick(null, 0, 0);
        assertEquals(14, reader(s).getInt("KEY_DISTRICTID"));
        box.setText("火星");
        host.waitFor(() -> texts(s).contains("目的地：火星"));
        // Once the keyword changes to one with no hits, the earlier hit must be gone, not left
        // under the links.
        assertFalse(texts(s).contains("杭州口袋攻略,浙江"));
        assertTrue(texts(s).containsAll(Arrays.asList("没有找到相关的口袋攻略", "火星的行程", "火星的游记")));
        ((View) find(s, "目的地：火星").getParent()).performClick();
        // The destination link carries the keyword URL-encoded and adds hideBrandTip=1.
        assertEquals(host.server.getUrl() + "/h5/destination?keyword=%E7%81%AB%E6%98%9F&hideBrandTip=1",
                shadowOf(s).getNextStartedActivity().getDataString());
        // Moving the clock on by a second keeps this tap more than a second after the previous
        // one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        s.findViewById(R.id.clear_btn).performClick();
        host.waitFor(() -> texts(s).contains("搜索历史"));
        // Emptying the box shows the history, which holds the guide opened above.
        assertTrue(texts(s).contains("杭州口袋攻略,浙江"));
        find(s, "清除搜索历史").performClick();
        assertFalse(texts(s).contains("杭州口袋攻略,浙江"));
        // A newly opened search also lacks the entry, so the clear is stored and not only removed
        // from the screen.
        assertFalse(texts(openGuideSearch()).contains("杭州口袋攻略,浙江"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        s.findViewById(R.id.btnCancel).performClick();
        assertTrue(s.isFinishing());
    }

    // search history: the latest pick first, each guide once
    @Test
    public void historyLatestFirstNoRepeats() {
        Activity s = openGuideSearch();
        // The picks are 苏州, 杭州 and then 苏州 again; the repeat checks that a guide moves to the top
        // instead of being added twice.
        for (String[] pick : new String[][]{{"苏州", "苏州口袋攻略,江苏"}, {"杭州", "杭州口袋攻略,浙江"}, {"苏州", "苏州口袋攻略,江苏"}}) {
            ((EditText) s.findViewById(R.id.etKeyword)).setText(pick[0]);
            host.waitFor(() -> texts(s).contains(pick[1]));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            ((ListView) s.findViewById(R.id.result_list)).performItemClick(null, 0, 0);
            reader(s);
        }
        List<String> texts = texts(openGuideSearch());
        // Everything from the history heading to the end must be exactly this, with the latest
        // pick first and each guide once.
        assertEquals(Arrays.asList("搜索历史", "苏州口袋攻略,江苏", "杭州口袋攻略,浙江", "清除搜索历史"),
                texts.subList(texts.indexOf("搜索历史"), texts.size()));
    }

    // opened from the contents screen; a guide not downloaded is searched on the server, a hit opens its url
    @Test
    public void inGuideSearch() {
        Activity s = openInGuideSearch();
        ((EditText) s.findViewById(R.id.etKeyword)).setText("灵隐寺");
        // The hit for a page of guide 14 shows its path through the contents, and tapping it opens
        // that page's address on the server.
        host.waitFor(() -> texts(s).contains("交通 · 市内交通 · 地铁"));
        ((ListView) s.findViewById(R.id.result_list)).performItemClick(null, 0, 0);
        assertEquals(host.server.getUrl() + "/page/1401.html", shadowOf(s).getNextStartedActivity().getDataString());
    }

    // a server answer for a keyword no longer in the box is dropped
    @Test
    public void inGuideSearchKeepsTheAnswerForTheLastKeyword() throws Exception {
        // The latch holds the relay's answer for any request body containing 西湖 until it is
        // released, so the older keyword's answer arrives after the newer one's.
        CountDownLatch older = new CountDownLatch(1);
        Relay.start(host.server.getUrl(), (path, body, server) -> {
            if (body.contains("西湖")) {
                older.await();
            }
            return server.call();
        });
        Activity s = openInGuideSearch();
        EditText box = s.findViewById(R.id.etKeyword);
        box.setText("西湖");
        box.setText("灵隐寺");
        host.waitFor(() -> texts(s).contains("交通 · 市内交通 · 地铁"));
        List<String> shown = texts(s);
        // The stale answer is released only after the screen shows the result for 灵隐寺.
        older.countDown();
        Field client = GsSoaManager.class.getDeclaredField("CLIENT");
        client.setAccessible(true);
        // Reflection reads GsSoaManager's private static CLIENT to reach its OkHttp dispatcher.
        // Zero running calls means the stale reply has been received.
        Dispatcher calls = ((OkHttpClient) client.get(null)).dispatcher();
        host.waitFor(() -> calls.runningCallsCount() == 0);
        // Idling the main looper runs any UI work that the stale reply posted before the texts are
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, texts(s));
    }

    // no server hits or a failed server search → the local search: nothing found, else best first and the reader at page, part, keyword
    @Test
    public void serverFailureFallsBackToLocalSearch() {
        Activity s = openInGuideSearch();
        EditText box = s.findViewById(R.id.etKeyword);
        box.setText("火星");
        // 火星 has no server hits and no local match either, so the local not-found text shows.
        host.waitFor(() -> texts(s).contains("没有找到符合条件的结果"));
        // From here on the server search fails, so 西湖 can only be answered by the local search.
        System.setProperty("destination.server", ContentsTest.deadServer());
        box.setText("西湖");
        host.waitFor(() -> texts(s).contains("必游景点"));
        List<String> texts = texts(s);
        // The local hits must come in this best-first order.
        assertEquals(Arrays.asList("必游景点", "城市印象", "最佳季节"), texts.subList(texts.indexOf("必游景点"), texts.size()));
        ((ListView) s.findViewById(R.id.result_list)).performItemClick(null, 0, 0);
        Bundle args = reader(s);
        assertEquals(14, args.getInt("KEY_DISTRICTID"));
        assertEquals(1403, args.getInt("KEY_TWO_LEVEL_PAGE_ID"));
        // The hit lies in page 1403's own sections, which the reader opens as the virtual child.
        assertEquals(ThreeLevelChildren.VIRTUAL_CHILD_ID, args.getInt("KEY_THREE_LEVEL_CHILDREN_ID"));
        assertEquals(Arrays.asList("西湖"), args.getStringArrayList("KEY_KEY_WORDS"));
    }

    // a guide Retroload holds whole (the reader's download) is searched locally, in its own book, never in the guide GSStrategyBus holds
    @Test
    public void inGuideSearchOfAGuideDownloadedInTheReader() {
        ContentsTest.open(host, 14, "杭州", GSStrategyBus.StrategyType.FROM_OTHERS);
        Retroload.getInstance().resumeDownload("61");
        // The test waits until Retroload reports book 61 with status 1, the state this test treats
        // as the whole book held.
        host.waitFor(() -> Retroload.getInstance().traceBookStatus("61").status == 1);
        // GSStrategyBus still holds guide 14's contents from the open above, while the search is
        // opened for book 61.
        GSStrategySearchFragment.goTo(host.host, 61);
        Activity s = host.opened(host.host);
        EditText box = s.findViewById(R.id.etKeyword);
        box.setText("西湖");
        // 西湖 is in guide 14 and must not be found, which proves the search reads book 61 and not
        // the bus.
        host.waitFor(() -> texts(s).contains("没有找到符合条件的结果"));
        box.setText("亚龙湾");
        host.waitFor(() -> texts(s).contains("必游景点"));
        ((ListView) s.findViewById(R.id.result_list)).performItemClick(null, 0, 0);
        Bundle args = reader(s);
        assertEquals(61, args.getInt("KEY_DISTRICTID"));
        // The hit opens book 61 at its page 6103.
        assertEquals(6103, args.getInt("KEY_TWO_LEVEL_PAGE_ID"));
    }

    // formatJson's tree (page sections as a first part) and the local search's score, page, position, order
    @Test
    public void formatJsonAndLocalRanking() throws Exception {
        // The first page is empty. Page 7 has its own sections and two children, and child 72
        // gives its sections through Introduce.
        ArrayList<OneCategoryEntity> tree = GSStrategyHelper.formatJson(new JSONArray("[{catalog_name:'概览',catalog_ename:'Overview',"
                + "category_type:6,total_size:2,IsOverSeas:true,pages:[{},{id:7,title:'塔',sections:[{Title:'古塔',subsections:"
                + "[{title:'a',description:'<p>塔 塔</p>'}]}],children:[{id:71,title:'塔楼'},{id:72,title:'桥',sections:[{Introduce:'桥边'}]}]}]}]"));
        OneCategoryEntity category = tree.get(0);
        assertEquals("Overview 6 2 true", category.catalog_ename + " " + category.category_type + " " + category.total_size + " " + category.IsOverSeas);
        OnePageEntity page = category.pages.get(1);
        // Page 7 sits at index 1 and takes the category type and name from its category.
        assertEquals("7 塔 1 6 概览", page.onePageId + " " + page.title + " " + page.index + " " + page.category_type + " " + page.catalog_name);
        assertEquals("[]", page.children.get(1).onePageItemChildSections);
        // Registers the tree on the bus as district 9, so that doSearch(9) searches it.
        GSStrategyBus.getInstance().initWithGSStrategyContentsFragmentInit(tree, 9, "", "", "", GSStrategyBus.StrategyType.FROM_OTHERS, false, "", "", "");
        List<String> hits = new ArrayList<>();
        GSStrategySearchUtil.getInstance().doSearch(9, " 塔  桥 塔", (result, words) -> {
            // Extra spaces and the repeated 塔 collapse to two distinct words in first-seen order.
            assertEquals(Arrays.asList("塔", "桥"), words);
            for (OnePageItemParentEntity hit : result) {
                hits.add(hit.onePageItemParentSectionId + ":" + hit.title + ":" + hit.searchScore + ":" + hit.parentPageIndex + ":" + hit.childPosition);
            }
        });
        // Each entry reads as id:title:score:page:position. Page 7's own sections come first as
        // the -1111 part at position 0 with score 13, then child 72 at position 2 with score 11,
        // then 71 at position 1 with score 10. The order follows the score, not the position.
        assertEquals(Arrays.asList("-1111:塔:13:7:0", "72:桥:11:7:2", "71:塔楼:10:7:1"), hits);
    }

    private Activity openGuideSearch() {
        GS_StrategySearchFragment.goTo(host.host);
        Activity s = host.opened(host.host);
        // The search counts as open once the cancel text "取消" shows.
        host.waitFor(() -> texts(s).contains("取消"));
        return s;
    }

    private Activity openInGuideSearch() {
        // Guide 14's contents screen is opened as FROM_OTHERS; the search activity is the one
        // started from it.
        Activity contents = ContentsTest.open(host, 14, "杭州", GSStrategyBus.StrategyType.FROM_OTHERS);
        contents.findViewById(R.id.mBtnSearch).performClick();
        return host.opened(contents);
    }
}
