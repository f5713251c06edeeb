/*
 * Tests the guide list screen that the MAIN bus job opens: categories and guide rows loaded from
 * the server, the downloaded tab, and the per-row download indicator through start, pause, resume,
 * update and delete. It also covers the Wi-Fi prompts, the tap guard and the permission requests.
 * Each test starts the screen with call(), waits on shown texts, and reads a row's state through
 * icon(). Downloads start either from the row or straight through Retroload with download(), and
 * duringDownload() holds one midway so a step can act on it.
 */
package ctrip.android.destination.strategy;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ctrip.android.bus.Bus;
import ctrip.android.destination.strategy.light.GSStrategyLightFragment;
import ctrip.android.destination.strategy.newdownload.Retroload;
import ctrip.android.destination.strategy.util.GSStrategyUtil;
import ctrip.android.destination.view.common.GSGenericFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GuideListTest extends GuideScreens {

    @Test
    public void categoriesComeFromTheServerWithTheHintAndATapLoadsTheirGuides() {
        GSGenericFragmentActivity a = call(MAIN);
        // The pattern matches only adjacent texts in this order, which pins the tab order and the
        // first category's rows, each with name, Latin name and size.
        waitShown(a, "已下载|江南古城|海滨度假|境外|江南古城|杭州|Hangzhou|9K|苏州|Suzhou|9K");
        // A dialog is up once the list opens; only that its message mentions downloads is checked.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("下载"));
        tap(a, R.id.arealist, "海滨度假");
        waitShown(a, "境外|海滨度假|三亚|Sanya|9K|厦门|Xiamen|9K");
        // Of the two guides, only the first carries the new mark.
        assertEquals(View.VISIBLE, row(a, R.id.booksList, "三亚").findViewById(R.id.gs_book_new).getVisibility());
        assertEquals(View.GONE, row(a, R.id.booksList, "厦门").findViewById(R.id.gs_book_new).getVisibility());
    }

    @Test
    public void aDistrictWithoutGuidesSaysSo() {
        // The server has no guides for district 999, so the screen shows the empty message under
        // the district name.
        Bundle b = new Bundle();
        b.putInt("districtId", 999);
        b.putString("districtName", "漠河");
        waitShown(call(MAIN, b), "漠河口袋攻略|在当前目的地未发现口袋攻略书");
    }

    @Test
    public void downloadedTabListsNewestFirstFlagsUpdatesAndDeletesOnLongPress() throws Exception {
        // Both are downloaded through Retroload before the screen opens, 61 last, so the tab lists
        // 三亚 above 杭州.
        download("14");
        download("61");
        staleHash(14);
        GSGenericFragmentActivity a = call(MAIN);
        waitShown(a, "境外|三亚|杭州");
        // The update check finishes after the list shows, hence the wait; 三亚's indicator stays
        // hidden, which icon() reads as 0.
        host.waitFor(() -> icon(a, "杭州") == UPDATE);
        assertEquals(0, icon(a, "三亚"));
        ListView list = a.findViewById(R.id.booksList);
        View row = row(a, R.id.booksList, "三亚");
        // Calls the long-press listener directly, passing the row's position and the guide id as
        // the item id.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 61);
        dialog("确定要删除这本攻略吗？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits both for the row to go and for the book file to be deleted.
        host.waitFor(() -> !shown(a).contains("三亚") && !GSStrategyUtil.getBookFile("61").exists());
        assertTrue(shown(a).contains("杭州"));
    }

    // The update mark updates the guide, asking first off Wi-Fi.
    @Test
    public void theUpdateMarkUpdatesTheGuide() throws Exception {
        download("14");
        staleHash(14);
        GSGenericFragmentActivity a = call(MAIN);
        host.waitFor(() -> icon(a, "杭州") == UPDATE);
        // Lets the tap guard pass before tapping the mark; no Wi-Fi was set, so the prompt comes
        // up.
        later();
        circle(a, "杭州").performClick();
        dialog("非WiFi网络下载攻略会消耗较多流量,确定要继续么？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> icon(a, "杭州") == 0);
        // Status 1 is the one download() waits on, and the record no longer holds the stale hash.
        assertEquals(1, Retroload.getInstance().traceBookStatus("14").status);
        assertFalse("an older version".equals(GSStrategyUtil.findModel(GSStrategyUtil.BOOK_RECORD, 14).JsonHash));
    }

    // A guide whose row is off screen still takes its download's events.
    @Test
    @Config(qualifiers = "h200dp")
    public void aGuideDownloadedOffScreenShowsDoneAndMarksTheDownloadedTab() throws Exception {
        GSGenericFragmentActivity a = call(MAIN);
        waitShown(a, "杭州");
        // On a 200 dp high screen the 苏州 row is not laid out, so row() finds nothing.
        assertNull(row(a, R.id.booksList, "苏州"));
        download("11");
        ((ListView) a.findViewById(R.id.booksList)).setSelection(2);
        host.waitFor(() -> icon(a, "苏州") == DONE);
        assertEquals(View.VISIBLE, row(a, R.id.arealist, "已下载").findViewById(R.id.red_mark_iv).getVisibility());
    }

    @Test
    public void rowDownloadStartsPausesResumesAndMarksTheDownloadedTab() throws Exception {
        // Wi-Fi, so tapping the row downloads without asking.
        network(true);
        GSGenericFragmentActivity a = call(MAIN);
        waitShown(a, "苏州");
        // The pause tap runs while the download is held after its first progress, so it lands
        // midway.
        duringDownload(a, "苏州", "11", () -> {
            later();
            circle(a, "苏州").performClick();
            host.waitFor(() -> icon(a, "苏州") == PAUSED);
        });
        // Both locks are free again; after the guard, the tap resumes and the download runs to the
        // end.
        later();
        circle(a, "苏州").performClick();
        host.waitFor(() -> icon(a, "苏州") == DONE);
        assertTrue(GSStrategyUtil.getBookFile("11").isFile());
        host.waitFor(() -> row(a, R.id.arealist, "已下载").findViewById(R.id.red_mark_iv).getVisibility() == View.VISIBLE);
    }

    // Network rules.
    @Test
    public void mobileNetworkAsksFirstAndLosingWifiPausesAndAsksToGoOn() throws Exception {
        network(true);
        GSGenericFragmentActivity a = call(MAIN);
        waitShown(a, "苏州");
        duringDownload(a, "杭州", "14", () -> {
            // Dropping to mobile midway raises the continue prompt; answering yes lets the
            // download finish.
            network(false);
            dialog("网络环境为非Wifi环境，是否要继续下载？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        });
        host.waitFor(() -> icon(a, "杭州") == DONE);
        later();
        circle(a, "苏州").performClick();
        // Still on mobile, a new download asks first; answering no leaves the row ready and writes
        // no book file.
        dialog("非WiFi网络下载攻略会消耗较多流量,确定要继续么？").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.waitFor(() -> icon(a, "苏州") == READY);
        assertFalse(GSStrategyUtil.getBookFile("11").exists());
    }

    // With the fast-double-tap guard.
    @Test
    public void aTapOpensTheReaderOnceAndSearchOpensTheGuideSearch() {
        GSGenericFragmentActivity a = call(MAIN);
        waitShown(a, "苏州");
        tap(a, R.id.booksList, "苏州");
        // The second tap falls inside the 500 ms guard and is dropped.
        tap(a, R.id.booksList, "苏州");
        // top() builds the screen from the first tap's intent, so the null check after it shows
        // the second tap started nothing.
        GSStrategyLightFragment reader = (GSStrategyLightFragment) top(a);
        assertEquals(11, reader.getArguments().getInt("KEY_DISTRICTID"));
        assertNull(shadowOf(a).getNextStartedActivity());
        later();
        a.findViewById(R.id.mBtnSearch).performClick();
        // After the guard, search opens the search fragment in a new screen.
        assertTrue(top(a) instanceof GS_StrategySearchFragment);
    }

    // Refused permission.
    @Test
    public void refusedStoragePermissionClosesTheListWithAToast() {
        // With storage denied, opening the list requests it, and the test answers with every
        // permission refused.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GSGenericFragmentActivity a = call(MAIN);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        assertEquals("SD卡读写权限未开启!", ShadowToast.getTextOfLatestToast());
        // The list shows the toast and finishes.
        assertTrue(a.isFinishing());
    }

    // Storage granted before, phone state asked alone.
    @Test
    public void grantingPhoneStateAloneKeepsTheListOpen() {
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        GSGenericFragmentActivity a = call(MAIN);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Only phone state is requested, so a single granted result answers it.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(a.isFinishing());
        waitShown(a, "江南古城|杭州");
    }

    // Phone state granted before, storage asked; closing the list unregisters the network receiver.
    @Test
    public void closingTheListUnregistersTheNetworkReceiver() {
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The screen is built here rather than through call(), so the test can destroy it itself
        // and check what follows; screens from call() are destroyed only after the test.
        Bus.callData(host.host, MAIN);
        ActivityController<GSGenericFragmentActivity> c = Robolectric.buildActivity(GSGenericFragmentActivity.class,
                shadowOf(host.host).getNextStartedActivity()).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
        // A zero-filled array answers every permission with PERMISSION_GRANTED, whose value is 0.
        c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The connectivity receiver is registered by now and gone once the screen is destroyed.
        assertTrue(shadowOf(host.app).hasReceiverForIntent(change));
        c.pause().stop().destroy();
        assertFalse(shadowOf(host.app).hasReceiverForIntent(change));
    }
}
