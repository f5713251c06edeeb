/*
 * Drives the guide contents screen under Robolectric against the guide server that HostRule
 * starts. Each test opens the screen with open(), which starts it from the rule's host activity
 * with args() and waits for the list to load, then reads the visible texts through texts() and
 * taps views found by find(). Pages opened from the list are checked through reader(), which pops
 * the intent the tap started. Some tests switch to Wi-Fi or point the destination.server property
 * at a closed port from deadServer() to force the offline and cached paths. One test registers
 * itself on EventBus so onDownloadStep can hold background download steps at gates.
 */
package ctrip.android.destination.strategy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import ctrip.android.destination.strategy.download.GSStrategyModel;
import ctrip.android.destination.strategy.light.GSStrategyLightFragment;
import ctrip.android.destination.strategy.light.util.GSStrategyLightUtil;
import ctrip.android.destination.strategy.util.GSStrategyBus;
import ctrip.android.destination.strategy.util.GSStrategyUtil;
import ctrip.android.destination.view.common.GSGenericFragmentActivity;
import guideserver.GuideServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen lets the list lay out more rows at once, so rows further down, such as the end
 * row and the download row, can be read; texts() and find() only see laid-out views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ContentsTest {
    /**
     * Starts the server, grants permissions and builds the host activity before each test, and
     * stops the server after it.
     */
    @Rule
    public HostRule host = new HostRule();

    // contents from the network, page tap → reader and history row, end row, share
    @Test
    public void contents() {
        // open() returns only once the list shows the text it waits for and the loading text is
        // gone, so the checks below see the finished list.
        Activity screen = open(host, 11, "苏州", GSStrategyBus.StrategyType.FROM_OTHERS);
        List<String> texts = texts(screen);
        assertTrue(texts.contains("苏州口袋攻略"));
        assertTrue(texts.containsAll(Arrays.asList("概览 Overview", "城市印象", "交通", "美食 Food", "购物 Shopping", "下载到本地(9K)")));
        // The end row sits directly above the download row, whose label ends with the size string
        // that args() passes as KEY_WIKI_SIZE, here (9K).
        assertEquals("— 苏州 口袋攻略全文完 —", texts.get(texts.indexOf("下载到本地(9K)") - 1));
        find(screen, "交通").performClick();
        // reader() pops the intent this tap started, so it must run before the next tap; 1102 is
        // the page id the test expects for that row.
        assertEquals(1102, reader(screen).getInt("KEY_TWO_LEVEL_PAGE_ID"));
        // The history row is only written after the tap, so the main looper runs until it appears.
        host.waitFor(() -> texts(screen).contains("继续阅读：概览 交通"));
        // Moves the clock a second past the last tap so the double-tap guard lets the share tap
        // through.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        screen.findViewById(R.id.mBtnShare).performClick();
        // Share goes out as a chooser whose EXTRA_INTENT carries the send intent; its text ends
        // with the web path built from guide id 11.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("苏州口袋攻略", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("webapp/you/guides/11.html"));
    }

    // the download bar downloads (asking off Wi-Fi), pauses, resumes through GSPicDownLoadService
    @Test
    public void downloadBar() throws Exception {
        // No network is set here and the active one is not Wi-Fi, so the first tap on the bar asks
        // before downloading.
        Activity screen = open(host, 61, "三亚", GSStrategyBus.StrategyType.FROM_OTHERS);
        View bar = screen.findViewById(R.id.mDownloadLayout);
        bar.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("非WiFi网络下载攻略会消耗较多流量,确定要继续么？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posts queued by the positive button so the bar shows its pause label.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(screen).contains("暂停下载"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // A second tap on the same bar pauses; the record saved in guide.json then holds status
        // Pause.
        bar.performClick();
        assertTrue(texts(screen).contains("继续下载"));
        assertEquals(GSStrategyModel.GSStrategyDownLoadStatus.Pause, GSStrategyUtil.findModel("guide.json", 61).downLoadStatus);
        // With Wi-Fi set before the resume tap, no prompt is expected this time.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        bar.performClick();
        host.waitFor(() -> texts(screen).contains("已下载"));
        // Once the guide is downloaded the bar is hidden, so isShown() is false.
        assertFalse(bar.isShown());
        // The book is saved under strategy/<id>/ with a name that getFileNameForMd5 derives from
        // the guide URL; guide 61 holds a JSON array of three entries.
        File book = new File(host.app.getFilesDir(), "strategy/61/" + GSStrategyUtil.getFileNameForMd5(url(host, 61)));
        assertEquals(3, new JSONArray(GSStrategyLightUtil.readTextFromFile(book)).length());
        assertEquals(100, GSStrategyUtil.findModel("guide.json", 61).progress);
        // Pictures are stored under strategy/cache/, named the same way from the image URL, which
        // shows GSPicDownLoadService ran.
        assertTrue(new File(host.app.getFilesDir(), "strategy/cache/" + GSStrategyUtil.getFileNameForMd5(host.server.getUrl() + "/image/orange.png")).isFile());
    }

    // a quick pause then resume of the bar runs one download: the paused run posts no further step
    @Test
    public void quickPauseAndResumeRunsOneDownload() {
        // Wi-Fi from the start, so the first tap downloads without a prompt.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Activity screen = open(host, 61, "三亚", GSStrategyBus.StrategyType.FROM_OTHERS);
        View bar = screen.findViewById(R.id.mDownloadLayout);
        // Registering makes onDownloadStep receive every GSStrategyModel post; the default
        // EventBus outlives the test, so the test unregisters at the end.
        EventBus.getDefault().register(this);
        bar.performClick();
        // The first run's first background post is now blocked at gates[0].
        host.waitFor(() -> posters.size() == 1);
        Thread paused = posters.get(0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Pause tap, a second after the start so the tap guard does not drop it.
        bar.performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The resume tap starts a second run; the first run's thread is still blocked in await(),
        // so this post comes from another thread and blocks at gates[1].
        bar.performClick();
        host.waitFor(() -> posters.size() == 2);
        // Releases the paused run; had it gone on, it would post again and push posters past two.
        gates[0].countDown();
        // Waits for either that, or the released thread sitting in a timed wait, which the test
        // takes as the run having stopped posting.
        host.waitFor(() -> posters.size() > 2 || paused.getState() == Thread.State.TIMED_WAITING);
        assertEquals(2, posters.size());
        // Releases the second run, which then finishes the download.
        gates[1].countDown();
        host.waitFor(() -> texts(screen).contains("已下载"));
        EventBus.getDefault().unregister(this);
    }

    /** Background download steps, in order; each run's first step waits at its gate. */
    private final List<Thread> posters = new CopyOnWriteArrayList<>();
    /**
     * One latch per run, indexed by the order in which threads first posted; a third run finds no
     * latch and is not held.
     */
    private final CountDownLatch[] gates = {new CountDownLatch(1), new CountDownLatch(1)};

    /**
     * The subscriber gives no thread mode, so EventBus calls it on the posting thread and await()
     * holds the download's own background thread; posts on the main thread pass untouched.
     */
    @Subscribe
    public void onDownloadStep(GSStrategyModel model) throws InterruptedException {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            boolean first = !posters.contains(Thread.currentThread());
            posters.add(Thread.currentThread());
            // Index of this thread among the distinct posters in first-post order; for example
            // posters [A, B, A] gives [A, B], so B is run 1 and waits on gates[1].
            int run = new ArrayList<>(new LinkedHashSet<>(posters)).indexOf(Thread.currentThread());
            // Only a thread's first post waits, so once released, a run's later steps pass
            // straight through.
            if (first && run < gates.length) {
                gates[run].await();
            }
        }
    }

    // a downloaded guide: read from its file offline, searched locally, offered an update on a new server hash
    @Test
    public void downloadedGuide() {
        // The first open fetches from the server; Wi-Fi then lets the bar download without a
        // prompt.
        Activity first = open(host, 21, "厦门", GSStrategyBus.StrategyType.FROM_OTHERS);
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        first.findViewById(R.id.mDownloadLayout).performClick();
        host.waitFor(() -> texts(first).contains("已下载"));
        first.findViewById(R.id.mBtnSearch).performClick();
        Activity search = host.opened(first);
        ((TextView) search.findViewById(R.id.etKeyword)).setText("鼓浪屿");
        host.waitFor(() -> texts(search).contains("城市印象"));
        File book = new File(host.app.getFilesDir(), "strategy/21/" + GSStrategyUtil.getFileNameForMd5(url(host, 21)));
        // Marks a section title in the saved file, so a later screen can only show the marked
        // title by reading that file.
        GSStrategyUtil.writeText(book, GSStrategyLightUtil.readTextFromFile(book).replace("城市印象", "城市印象（本地）"));
        String live = System.getProperty("destination.server");
        // Points the module at a closed port so nothing can come from the server; the live address
        // is put back right after.
        System.setProperty("destination.server", deadServer());
        Activity offline = open(host, 21, "厦门", GSStrategyBus.StrategyType.FROM_OTHERS);
        assertTrue(texts(offline).containsAll(Arrays.asList("已下载", "城市印象（本地）")));
        System.setProperty("destination.server", live);
        GSStrategyModel record = GSStrategyUtil.findModel("guide.json", 21);
        // The record's hash now differs from the server's, which is what makes the next open offer
        // the update.
        record.JsonHash = "0";
        GSStrategyUtil.saveModel("guide.json", record);
        Activity again = open(host, 21, "厦门", GSStrategyBus.StrategyType.FROM_OTHERS);
        host.waitFor(() -> texts(again).contains("更新口袋攻略"));
    }

    // contents from the cache when the server is gone; the error view when nothing is cached
    @Test
    public void contentsFromCacheOrError() {
        // This first open stores the contents; the property is left pointing at the closed port,
        // and HostRule sets it again before the next test.
        open(host, 14, "杭州", GSStrategyBus.StrategyType.FROM_OTHERS);
        System.setProperty("destination.server", deadServer());
        assertTrue(texts(open(host, 14, "杭州", GSStrategyBus.StrategyType.FROM_OTHERS)).contains("城市印象"));
        // Guide 61 has not been opened earlier in this test, so nothing is cached, and its URL
        // points at the closed port.
        Bundle args = args(host, 61, "三亚", GSStrategyBus.StrategyType.FROM_OTHERS);
        args.putString("JSON_URL", System.getProperty("destination.server") + "/book/61.json");
        // Started directly, because open() would wait for a list that never loads and time out.
        GSGenericFragmentActivity.start(host.host, GSStrategyContentsFragment.class, args);
        Activity screen = host.opened(host.host);
        // The error view shows its refresh text and no contents row.
        host.waitFor(() -> texts(screen).contains("刷新"));
        assertFalse(texts(screen).contains("城市印象"));
    }

    // rows −7777 (one, latest page, opens it; there on reopening) and −7778 (none for a food list)
    @Test
    public void historyAndEndRows() {
        Activity screen = open(host, 14, "杭州", GSStrategyBus.StrategyType.FROM_OTHERS);
        find(screen, "交通").performClick();
        // Each reader() call pops the intent of the tap before it, so the next call reads the next
        // tap's intent.
        reader(screen);
        find(screen, "购物").performClick();
        reader(screen);
        // The history row keeps only the latest page read: the second tap replaces the first.
        host.waitFor(() -> texts(screen).contains("继续阅读：购物 购物"));
        assertFalse(texts(screen).contains("继续阅读：概览 交通"));
        // The food type leaves out the end row and puts the history row right above the overview
        // row, at one index less.
        Activity food = open(host, 14, "杭州", GSStrategyBus.StrategyType.FOOD);
        List<String> texts = texts(food);
        assertEquals(texts.indexOf("概览 Overview") - 1, texts.indexOf("继续阅读：购物 购物"));
        assertFalse(texts.contains("— 杭州 口袋攻略全文完 —"));
        find(food, "继续阅读：购物 购物").performClick();
        // Tapping the history row opens the page read last, id 1405.
        assertEquals(1405, reader(food).getInt("KEY_TWO_LEVEL_PAGE_ID"));
    }

    static String url(HostRule host, int id) {
        // For example, id 14 gives <server URL>/book/14.json.
        return host.server.getUrl() + "/book/" + id + ".json";
    }

    static Bundle args(HostRule host, int id, String name, GSStrategyBus.StrategyType type) {
        // The district name goes into both name keys, and the size string becomes part of the
        // download row's label.
        Bundle b = new Bundle();
        b.putString("JSON_URL", url(host, id));
        b.putInt("KEY_DEST_ID", id);
        b.putString("KEY_DISTRICT_NAME", name);
        b.putString("KEY_DISTRICT_DETAIL_NAME", name);
        b.putString("KEY_WIKI_SIZE", "(9K)");
        b.putString("KEY_SHARE_IMAGE_URL", host.server.getUrl() + "/image/blue.png");
        b.putSerializable("KEY_STRATEGY_TYPE", type);
        return b;
    }

    /** Opens the contents screen as the host does and waits for its list. */
    static GSGenericFragmentActivity open(HostRule host, int id, String name, GSStrategyBus.StrategyType type) {
        GSGenericFragmentActivity.start(host.host, GSStrategyContentsFragment.class, args(host, id, name, type));
        GSGenericFragmentActivity screen = host.opened(host.host);
        // A list that stays loading or fails makes this wait time out after 15 s.
        host.waitFor(() -> texts(screen).contains("必游景点") && !texts(screen).contains("加载中..."));
        return screen;
    }

    static String deadServer() {
        // Port 0 picks a free port; stopping at once leaves a URL at which nothing listens, and a
        // start failure fails the test.
        try {
            GuideServer dead = GuideServer.start(0);
            dead.stop();
            return dead.getUrl();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The reader's arguments from the screen the activity started last. */
    static Bundle reader(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each start can be read only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // GSGenericFragmentActivity gets the fragment to show by class name in gs_fragment_class
        // and its arguments in gs_fragment_args.
        assertEquals(GSStrategyLightFragment.class.getName(), intent.getStringExtra("gs_fragment_class"));
        return intent.getBundleExtra("gs_fragment_args");
    }

    static List<String> texts(Activity screen) {
        return HostRule.texts(screen.getWindow().getDecorView());
    }

    static View find(Activity screen, String text) {
        View found = find(screen.getWindow().getDecorView(), text);
        // Fails with the missing text in the message when no visible view shows it.
        assertFalse("no " + text, found == null);
        return found;
    }

    private static View find(View view, String text) {
        // Depth-first, a parent before its children, returning the first visible TextView whose
        // whole text equals the argument; for views that are not groups the loop condition ends at
        // once.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
