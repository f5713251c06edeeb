/*
 * Drives the reader screen end to end under Robolectric, with native drawing on a 360x640dp
 * screen. Each test opens the reader through the bus with a district id, a page id and a menu
 * flag, and waits for the title counter to reach the expected page. It then taps views and checks
 * the texts shown, the intents started and the download status. The static helpers find pager
 * pages by their position tag, collect and tap texts, draw frames so the drawer moves, fake drags
 * and wifi, and clear the tap guard. State outlives a test in the HostRule and in singletons such
 * as Retroload and Checker, so the download tests delete the books they store.
 */
package ctrip.android.destination.strategy.light;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ctrip.android.bus.Bus;
import ctrip.android.destination.strategy.GSStrategySearchFragment;
import ctrip.android.destination.strategy.HostRule;
import ctrip.android.destination.strategy.R;
import ctrip.android.destination.strategy.download.GSStrategyModel;
import ctrip.android.destination.strategy.light.entity.StrategyBook;
import ctrip.android.destination.strategy.light.widget.GSRichTextView;
import ctrip.android.destination.strategy.light.widget.GSStrategyLightCatalogueView;
import ctrip.android.destination.strategy.light.widget.GSStrategyLightPageView;
import ctrip.android.destination.strategy.newdownload.Retroload;
import ctrip.android.destination.strategy.util.GSStrategyUtil;
import ctrip.android.destination.view.common.GSGenericFragmentActivity;
import ctrip.android.destination.view.common.bigpicture.BaseBigPicShowFragment;
import ctrip.android.destination.view.common.bigpicture.ImageInfo;
import ctrip.android.destination.view.poi.detail.PoiDetailActivity;
import ctrip.android.destination.view.support.Checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ReaderTest {
    /**
     * Gives each test the host context (host), the application (app), the server (server) and the
     * opened/waitFor helpers used below.
     */
    @Rule
    public HostRule host = new HostRule();

    /**
     * Puts the three ints in a Bundle and asks the bus to run the job on the BusObject registered
     * for host "destinationstrategy". It returns the activity that host.opened reports as started
     * from the host. In these tests, showMenu 1 opens the catalogue drawer by itself, and page id
     * 0 lands on the first page (counter "1/5").
     */
    static GSGenericFragmentActivity open(HostRule host, int districtId, int pageId, int showMenu) {
        Bundle bundle = new Bundle();
        bundle.putInt("districtId", districtId);
        bundle.putInt("twoLevelPageId", pageId);
        bundle.putInt("showMenu", showMenu);
        Bus.callData(host.host, "destinationstrategy/GSStrategyLightFragment", bundle);
        return host.opened(host.host);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the subtitle equals the counter, for example "2/5" for the second of five pages;
     * the text is read again on every poll.
     */
    static void waitTitle(HostRule host, Activity screen, String counter) {
        host.waitFor(() -> counter.equals(text(screen, R.id.titleSubTV)));
    }

    /**
     * Pages are found by the tag getTagByPosition gives for their position, so a page the pager
     * has not created yet gives null.
     */
    static View page(Activity screen, int position) {
        return screen.findViewById(R.id.verticalViewPager).findViewWithTag(GSStrategyLightPageView.getTagByPosition(position));
    }

    /** The page at that position once it shows the text. */
    static View shown(HostRule host, Activity screen, int position, String text) {
        // The page is looked up again on every poll because the view at a position can be replaced
        // (the download test checks this). The null check comes first, so texts never gets null.
        host.waitFor(() -> page(screen, position) != null && HostRule.texts(page(screen, position)).contains(text));
        return page(screen, position);
    }

    /** Taps the first shown text that (or whose row) answers taps. */
    static void tap(View root, String text) {
        // Collects every visible exact match in depth-first order first, then for each match walks
        // up its parents to the first view with a click listener.
        List<View> found = new ArrayList<>();
        find(root, text, found);
        for (View view : found) {
            // The walk stops at the first parent that is not a View (the window's root), which
            // ends it above the decor view.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    v.performClick();
                    return;
                }
            }
        }
        // Either no visible match was found or no match had a clickable ancestor.
        throw new AssertionError("nothing to tap: " + text);
    }

    private static void find(View view, String text, List<View> out) {
        // A view that is not VISIBLE hides its whole subtree, so texts inside gone or invisible
        // layouts are never tapped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Matches the whole text only; a longer text that contains it does not count.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            out.add(view);
        }
        // The instanceof test in the condition makes the loop run zero times for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), text, out);
        }
    }

    /** Draws the screen once, as a frame would (the drawer slides as it is drawn). */
    static boolean drawn(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // Bitmap.createBitmap throws when the width or height is 0, so the decor view must already
        // be laid out.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        // Always true, so it can lead an && inside waitFor: each poll draws a frame before the
        // drawer state is read.
        return true;
    }

    static Intent next(Activity from) {
        // Each call takes the oldest started intent not yet taken, so the calls must follow the
        // order of the taps.
        return shadowOf(from).getNextStartedActivity();
    }

    /** Lets the next guarded tap through (the guard's clock is per test, its memory is not). */
    static void unguard() throws Exception {
        // The field is static, so its value carries over from earlier tests even though the clock
        // starts again for each test.
        java.lang.reflect.Field last = Checker.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // A null target works only because the field is static.
        last.setLong(null, 0);
    }

    /** Drags the page's list by dy pixels in steps, then lets go. */
    static void pull(View page, int dy) {
        View list = page.findViewById(R.id.mPullLayout);
        long t = SystemClock.uptimeMillis();
        // A drag up (dy < 0) starts low at y 500 and a drag down starts at y 100, so the path
        // stays on the 640dp screen: -400 ends at 100 and 400 ends at 500.
        float y = dy > 0 ? 100 : 500;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        // Ten MOVE events, one millisecond apart, at y + dy*i/10 as a float; for dy -400 they go
        // 460, 420, ..., 100.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100, y + dy * i / 10f, 0));
        }
        // The UP event comes one millisecond after the last move, at the final position.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 100, y + dy, 0));
    }

    /**
     * Makes the connectivity service report a connected wifi network; the download tests call it
     * before opening the screen.
     */
    void wifi() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void catalogueFromServerPagerCounterAndDrawerJumps() {
        // Page id 1402 comes up as the second of five pages; showMenu 1 is the case that opens the
        // drawer.
        GSGenericFragmentActivity screen = open(host, 14, 1402, 1);
        waitTitle(host, screen, "2/5");
        assertEquals("概览", text(screen, R.id.titleTV));
        DrawerLayout drawer = screen.findViewById(R.id.drawerLayout);
        View catalogue = screen.findViewById(R.id.catalogueView);
        // The drawer moves only as it is drawn, so each poll draws a frame before asking whether
        // it is open.
        host.waitFor(() -> drawn(screen) && drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(Arrays.asList("目录", "概览", "城市印象", "交通", "必游景点", "美食", "美食", "购物", "购物"), HostRule.texts(catalogue));
        // Tapping a title in the catalogue jumps to the third page and then closes the drawer.
        tap(catalogue, "必游景点");
        waitTitle(host, screen, "3/5");
        host.waitFor(() -> drawn(screen) && !drawer.isDrawerOpen(Gravity.LEFT));
        // The button reopens the drawer, which again needs frames drawn before it counts as open.
        screen.findViewById(R.id.catalogueButton).performClick();
        host.waitFor(() -> drawn(screen) && drawer.isDrawerOpen(Gravity.LEFT));
        tap(catalogue, "美食");
        waitTitle(host, screen, "4/5");
        assertEquals("美食", text(screen, R.id.titleTV));
    }

    // The drawer's list may hand an empty group's blank view to a group with pages.
    @Test
    public void aGroupShowsItsTitleInTheRecycledViewOfAnEmptyGroup() {
        GSStrategyLightCatalogueView catalogue = new GSStrategyLightCatalogueView(host.host);
        catalogue.refreshWithData(host.host, 9, StrategyBook.parse("[{catalog_name:'A',pages:[]},{catalog_name:'B',pages:[{id:1}]}]"), null);
        ExpandableListView list = catalogue.findViewById(R.id.expandableListView);
        // Group 0 has no pages; its blank view is passed as convertView for group 1, which is the
        // recycling case the test covers.
        View blank = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        // Only "B" is in the result, so nothing of the empty group's view is left behind.
        assertEquals(Arrays.asList("B"), HostRule.texts(list.getExpandableListAdapter().getGroupView(1, true, blank, list)));
    }

    // Each section text takes the height its own page reports; a link that no app opens is ignored.
    @Test
    public void richTextTakesItsOwnHeightAndIgnoresALinkNoAppOpens() throws Exception {
        LinearLayout column = new LinearLayout(host.host);
        GSRichTextView first = new GSRichTextView(host.host), second = new GSRichTextView(host.host);
        column.addView(first, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        column.addView(second, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        // Sends each height through the "HTMLOUT" bridge, the way the page's script does, with a
        // different value for each view so a mix-up shows.
        report(first, "120");
        report(second, "300");
        // The heights are checked only after the main looper has run everything queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120, first.getLayoutParams().height);
        assertEquals(300, second.getLayoutParams().height);
        // With this check on, startActivity throws when no activity resolves the intent.
        shadowOf(host.app).checkActivities(true);
        // True means the view handled the URL itself and nothing was thrown for the scheme that no
        // app opens.
        assertTrue(shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, "nothing-opens://this"));
    }

    private static void report(WebView view, String height) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("HTMLOUT");
        // The bridge method is named getContentWidth but carries the height string; setAccessible
        // lets invoke reach it even when the bridge class is not public.
        Method method = bridge.getClass().getMethod("getContentWidth", String.class);
        method.setAccessible(true);
        method.invoke(bridge, height);
    }

    @Test
    public void pageDownloadsItsSectionsAndTheirTapsOpenTheirTargets() throws Exception {
        // showMenu 0 opens no drawer; the first page counts as shown once its section texts
        // arrive.
        GSGenericFragmentActivity screen = open(host, 14, 1401, 0);
        View page = shown(host, screen, 0, "游客1");
        List<String> texts = HostRule.texts(page);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("城市印象", "杭州是一座值得细细品味的城市。",
                "旅行者说：“杭州概况”", "苏州·城市印象")));
        WebView rich = page.findViewById(R.id.mChildDescTV);
        // The rich section text goes into the WebView through loadDataWithBaseURL, so the test
        // checks the data last loaded rather than the shown texts.
        assertTrue(shadowOf(rich).getLastLoadDataWithBaseURL().data.contains("杭州位于浙江，西湖和灵隐寺最为有名。"));
        ((ViewGroup) page.findViewById(R.id.mImagesLayout)).getChildAt(1).performClick();
        // The second image opens a viewer whose caption starts "2/2", the second of two images.
        assertTrue(HostRule.texts(host.opened(screen).getWindow().getDecorView()).contains("2/2  灵隐寺"));
        tap(page, "西湖");
        Intent poi = next(screen);
        assertEquals(PoiDetailActivity.class.getName(), poi.getComponent().getClassName());
        // Building PoiDetailActivity from the captured intent and finding the name in it proves
        // the intent carries what the detail screen needs.
        assertTrue(HostRule.texts(Robolectric.buildActivity(PoiDetailActivity.class, poi).setup().get().getWindow().getDecorView()).contains("西湖"));
        tap(page, "湖滨酒店");
        assertTrue(next(screen).getDataString().contains("hoteldetail/14002.html?districtid=14"));
        tap(page, "苏州·城市印象");
        // A link to a section of another guide opens that guide's web page, with the page id as
        // the fragment.
        assertEquals("https://guide.travel.example/webapp/you/guides/new/11/1101.html#1101", next(screen).getDataString());
    }

    @Test
    public void pullsTurnPagesButNotPastTheLastAndGoodsAndSameGuideLinksOpen() {
        GSGenericFragmentActivity screen = open(host, 14, 1405, 0);
        // Page id 1405 is position 4, the last of five.
        View last = shown(host, screen, 4, "河坊街");
        pull(last, -400);
        // Dragging up on the last page shows the end-of-text line, then the list springs back to
        // scroll 0 and the counter stays at 5/5.
        assertTrue(HostRule.texts(last).contains("全文结束，感谢观赏！"));
        host.waitFor(() -> last.findViewById(R.id.mPullLayout).getScrollY() == 0);
        assertEquals("5/5", text(screen, R.id.titleSubTV));
        // Dragging down on the same page goes back to the fourth page.
        pull(last, 400);
        waitTitle(host, screen, "4/5");
        View page = shown(host, screen, 3, "楼外楼");
        tap(page, "杭州美食体验");
        assertEquals(host.server.getUrl() + "/h5/goods?id=145", next(screen).getDataString());
        tap(page, "杭州·购物");
        Intent reader = next(screen);
        // A link to a page of this guide starts a new fragment activity carrying
        // GSStrategyLightFragment and page id 1405 in its extras.
        assertEquals(1405, reader.getBundleExtra("gs_fragment_args").getInt("KEY_TWO_LEVEL_PAGE_ID"));
        assertEquals(GSStrategyLightFragment.class.getName(), reader.getStringExtra("gs_fragment_class"));
    }

    @Test
    public void downloadPauseResumeThenTheLocalBookReadsOffline() throws Exception {
        wifi();
        GSGenericFragmentActivity screen = open(host, 61, 0, 0);
        // District 61 with page id 0 opens on the first of five pages.
        waitTitle(host, screen, "1/5");
        View bar = screen.findViewById(R.id.downloadView);
        host.waitFor(() -> HostRule.texts(bar).contains("下载到本地"));
        // Each bar tap goes through the click guard, so it is cleared before every tap.
        unguard();
        bar.performClick();
        // The first tap starts the download and the label switches to pause.
        assertEquals("暂停下载", HostRule.texts(bar).get(0));
        unguard();
        bar.performClick();
        assertEquals("继续下载", HostRule.texts(bar).get(0));
        // After the second tap pauses it, the book status is 3.
        assertEquals(3, Retroload.getInstance().traceBookStatus("61").status);
        unguard();
        bar.performClick();
        // The online page is kept so the test can check that it gets replaced by the page of the
        // downloaded book.
        View online = page(screen, 0);
        host.waitFor(() -> HostRule.texts(bar).contains("下载成功"));
        // With the server stopped, the page found next can only come from the local book.
        host.server.stop();
        View page = shown(host, screen, 0, "亚龙湾");
        assertNotSame(online, page);
        // Status 1 is what a finished download reports, as the update test also waits for.
        assertEquals(1, Retroload.getInstance().traceBookStatus("61").status);
        host.waitFor(() -> bar.getVisibility() == View.GONE);

        // Reopening at page id 6104 lands on the fourth page with the server down; the bar stays
        // gone for a stored book.
        GSGenericFragmentActivity offline = open(host, 61, 6104, 0);
        waitTitle(host, offline, "4/5");
        page = shown(host, offline, 3, "推荐餐厅");
        assertEquals(View.GONE, offline.findViewById(R.id.downloadView).getVisibility());
        ((ViewGroup) page.findViewById(R.id.mImagesLayout)).getChildAt(0).performClick();
        Intent viewer = next(offline);
        assertEquals(BaseBigPicShowFragment.class.getName(), viewer.getStringExtra("gs_fragment_class"));
        ArrayList<?> images = (ArrayList<?>) viewer.getBundleExtra("gs_fragment_args").getSerializable("images");
        String path = ((ImageInfo) images.get(0)).allPath;
        // The image viewer gets a local file path from the stored book.
        assertTrue(path, path.startsWith("file:///") && new File(path.substring(8)).isFile());
        // Deletes the stored book so later tests start without it.
        Retroload.getInstance().deleteBook("61");
    }

    @Test
    public void shareOpensTheShareSheetAndSearchTheGuideSearch() throws Exception {
        GSGenericFragmentActivity screen = open(host, 14, 1402, 0);
        waitTitle(host, screen, "2/5");
        // The share icon is guarded like the download bar, so the guard is cleared first.
        unguard();
        screen.findViewById(R.id.shareIV).performClick();
        Intent chooser = next(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share subject is the current page's title, and the body ends with the address of
        // page 1402.
        assertEquals("交通", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("玩转杭州") && body.endsWith("webapp/you/guides/new/14/1402.html"));
        screen.findViewById(R.id.searchIV).performClick();
        // The search icon opens a fragment activity whose first fragment is the guide search.
        assertTrue(host.opened(screen).getSupportFragmentManager().getFragments().get(0) instanceof GSStrategySearchFragment);
    }

    @Test
    public void aChangedServerHashOffersAnUpdateThatDownloadsAgain() throws Exception {
        Retroload.getInstance().startDownload("21");
        // Downloads book 21 first and waits for status 1, so a stored record exists.
        host.waitFor(() -> Retroload.getInstance().traceBookStatus("21").status == 1);
        GSStrategyModel model = GSStrategyUtil.findModel(GSStrategyUtil.BOOK_RECORD, 21);
        String hash = model.JsonHash;
        // Overwrites the stored hash so it no longer matches the server's, which is the case where
        // the bar offers an update.
        model.JsonHash = "old";
        GSStrategyUtil.saveModel(GSStrategyUtil.BOOK_RECORD, model);
        wifi();
        GSGenericFragmentActivity screen = open(host, 21, 0, 0);
        View bar = screen.findViewById(R.id.downloadView);
        host.waitFor(() -> HostRule.texts(bar).contains("更新"));
        unguard();
        bar.performClick();
        host.waitFor(() -> HostRule.texts(bar).contains("下载成功"));
        // After the update, the stored hash is the server's again.
        assertEquals(hash, GSStrategyUtil.findModel(GSStrategyUtil.BOOK_RECORD, 21).JsonHash);
        Retroload.getInstance().deleteBook("21");
    }
}
