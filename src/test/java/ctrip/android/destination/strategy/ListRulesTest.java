/*
 * Robolectric tests of the guide list screen that call(MAIN) opens. They cover cached categories,
 * failed or empty category answers, a changed server hash and downloads that are interrupted, each
 * checked on the list and on its row icons. Each test drives the screen through helpers inherited
 * from GuideScreens and through the host's GuideServer. A test may stop that server and bring it
 * back with restartServer. Tests that need an altered answer put a Relay in front of the server.
 */
package ctrip.android.destination.strategy;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import ctrip.android.destination.sender.destination.help.PreferencesHelper;
import ctrip.android.destination.strategy.download.GSStrategyModel;
import ctrip.android.destination.strategy.newdownload.Retroload;
import ctrip.android.destination.strategy.util.GSStrategyUtil;
import ctrip.android.destination.view.common.GSGenericFragmentActivity;
import guideserver.GuideServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListRulesTest extends GuideScreens {

    /**
     * Starts a new GuideServer on a free port (0) and points the destination.server property at
     * its URL, which can differ from the stopped server's URL. Callers use it after
     * host.server.stop() so that later requests succeed again.
     */
    void restartServer() throws Exception {
        host.server = GuideServer.start(0);
        System.setProperty("destination.server", host.server.getUrl());
    }

    // WIKI_AREA cache branches, failed request with retry, empty cache.
    @Test
    public void cachedCategoriesShowWithoutTheServerAFailedListRetriesAndAnEmptyCacheFails() throws Exception {
        waitShown(call(MAIN), "江南古城|杭州");
        // The first open loads the categories from the server. Clicking the positive button of the
        // dialog shown then keeps a reference that can be compared with later dialogs.
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later();
        host.server.stop();
        GSGenericFragmentActivity a = call(MAIN);
        // With the server stopped, the second open still lists the categories beside the network
        // error text, so they can only come from the cache.
        waitShown(a, "已下载|江南古城|海滨度假|境外|网络不给力，请再试试吧");
        // The latest dialog is still the one dismissed above, so opening from the cache shows no
        // new dialog.
        assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());
        restartServer();
        click(a.getWindow().getDecorView(), "刷新");
        waitShown(a, "境外|江南古城|杭州|Hangzhou");
        // After the WIKI_AREA preference is overwritten with an empty JSON string, the next open
        // must show the load failure and the "刷新" retry.
        PreferencesHelper.getInstance(host.app).putString("WIKI_AREA", JSON.toJSONString(""));
        waitShown(call(MAIN), "加载失败，请稍后再试|刷新");
    }

    // An empty category answer is not cached, and its retry shows each tab once.
    @Test
    public void anEmptyCategoryAnswerFailsAndItsRetryShowsTheTabsOnce() throws Exception {
        // A one-element array lets the relay lambda read a flag that the test clears later; a
        // local boolean could not be reassigned from inside the lambda.
        boolean[] empty = {true};
        // While the flag is set, only the category-list path gets an empty categoryList; every
        // other request passes through to the server.
        Relay.start(host.server.getUrl(), (path, body, server) ->
                empty[0] && path.equals("/cywikicategorylistsearch") ? "{\"categoryList\":[]}" : server.call());
        GSGenericFragmentActivity a = call(MAIN);
        waitShown(a, "已下载|加载失败，请稍后再试|刷新");
        empty[0] = false;
        click(a.getWindow().getDecorView(), "刷新");
        waitShown(a, "杭州|Hangzhou");
        // The whole visible text run is matched, so each tab label must appear once and not be
        // appended again after the failed attempt.
        assertTrue(shown(a).contains("口袋攻略|已下载|江南古城|海滨度假|境外|江南古城|杭州"));
    }

    // Hash merge of the category list; an update starts from nothing.
    @Test
    public void aDownloadWithAnotherServerHashIsNotShownDoneAndATapFetchesTheNewOne() throws Exception {
        network(true);
        download("14");
        download("11");
        // The model returned here keeps the stored JsonHash of guide 14 from before the change,
        // for the final comparison.
        GSStrategyModel stale = staleHash(14);
        GSGenericFragmentActivity a = call(MAIN);
        host.waitFor(() -> icon(a, "杭州") == UPDATE);
        tap(a, R.id.arealist, "江南古城");
        waitShown(a, "境外|江南古城|杭州|Hangzhou");
        assertEquals(DONE, icon(a, "苏州"));
        assertNotEquals(DONE, icon(a, "杭州"));
        later();
        // The click and the check run while this thread holds the monitor of
        // EventBus.getDefault(). Code elsewhere that synchronizes on that object cannot run
        // between them, so the row must not read done at once.
        synchronized (EventBus.getDefault()) {
            circle(a, "杭州").performClick();
            later();
            assertNotEquals(DONE, icon(a, "杭州"));
        }
        // The row being done is not enough on its own: the stored record for 14 must also carry a
        // JsonHash unlike the stale one, which proves the tap fetched the new book.
        host.waitFor(() -> icon(a, "杭州") == DONE && !stale.JsonHash.equals(GSStrategyUtil.findModel(GSStrategyUtil.BOOK_RECORD, 14).JsonHash));
    }

    // ProgressEvent 3 (cancel), 7 (fails part way), 5 (fails at start), then a retry.
    @Test
    public void cancelledOrFailedDownloadsLeaveTheRowToStartAgain() throws Exception {
        network(true);
        GSGenericFragmentActivity a = call(MAIN);
        waitShown(a, "苏州");
        // Cancelling guide 14 in the middle of its download must leave the row paused with its
        // progress above zero.
        duringDownload(a, "杭州", "14", () -> Retroload.getInstance().cancelDownload("14"));
        host.waitFor(() -> icon(a, "杭州") == PAUSED);
        assertTrue(indicator(a, "杭州", "progress") > 0);
        later();
        // Stopping the server while guide 11 downloads makes the download fail part way, again
        // paused with its progress kept.
        duringDownload(a, "苏州", "11", () -> host.server.stop());
        host.waitFor(() -> icon(a, "苏州") == PAUSED);
        assertTrue(indicator(a, "苏州", "progress") > 0);
        later();
        circle(a, "杭州").performClick();
        // The server is still down, so this tap fails at the start: the row is paused with
        // progress 0.
        host.waitFor(() -> icon(a, "杭州") == PAUSED && indicator(a, "杭州", "progress") == 0);
        restartServer();
        later();
        circle(a, "杭州").performClick();
        // After restartServer the same tap completes the download.
        host.waitFor(() -> icon(a, "杭州") == DONE);
    }

    // The storage-full and no-network checks stop a row's download.
    @Test
    public void fullStorageOrNoNetworkStartsNoDownload() {
        network(true);
        GSGenericFragmentActivity a = call(MAIN);
        waitShown(a, "苏州");
        // Ten available blocks is far below the 200M named in the toast, so the tap is refused
        // before any download starts.
        ShadowStatFs.registerStats(host.app.getFilesDir(), 1 << 20, 10, 10);
        circle(a, "苏州").performClick();
        assertEquals("内存不足200M，请清理手机内存后重新下载", ShadowToast.getTextOfLatestToast());
        // 1 << 19 (524288) available blocks makes room again, so the storage check passes and the
        // network check below is the one that refuses.
        ShadowStatFs.registerStats(host.app.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        later();
        // Clearing the active network info makes the connectivity check fail.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        circle(a, "苏州").performClick();
        host.waitFor(() -> "网络异常，请稍后再尝试下载吧".equals(ShadowToast.getTextOfLatestToast()));
        // The traced status of book 11 must still be 0 after both refused taps.
        assertEquals(0, Retroload.getInstance().traceBookStatus("11").status);
    }
}
