/*
 * Helpers shared by the guide list tests. call() runs a bus job from HostRule's host activity and
 * builds the screen it starts; closeScreens() destroys those screens after each test. row(),
 * tap(), icon() and circle() find a list's laid-out row by its text and read or tap its download
 * indicator, whose state is the drawable id it shows. duringDownload() holds a running download by
 * taking the EventBus and Retroload monitors, while network(), later() and dialog() drive the
 * Wi-Fi state, the tap guard and the prompts.
 */
package ctrip.android.destination.strategy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ctrip.android.bus.Bus;
import ctrip.android.destination.strategy.download.GSStrategyModel;
import ctrip.android.destination.strategy.newdownload.Retroload;
import ctrip.android.destination.strategy.util.GSNetworkChangedReceiver;
import ctrip.android.destination.strategy.util.GSStrategyUtil;
import ctrip.android.destination.view.common.GSGenericFragmentActivity;
import ctrip.android.destination.view.widget.GSCircleLoadingView;

import static org.robolectric.Shadows.shadowOf;

/** Shared start and look-up steps of the guide list and bus job tests (not a test). */
@RunWith(RobolectricTestRunner.class)
public abstract class GuideScreens {
    /**
     * The bus job path that opens the guide list screen.
     */
    static final String MAIN = "destinationstrategy/GSStrategyMainFragment";
    /**
     * Drawable ids the indicator shows in each state, compared with what icon() returns; 0 means a
     * hidden indicator.
     */
    static final int READY = R.drawable.gs_strategy_light_download_download, LOADING = R.drawable.gs_strategy_light_download_pause,
            PAUSED = R.drawable.gs_strategy_light_download_resume, DONE = R.drawable.gs_strategy_light_download_success,
            UPDATE = R.drawable.gs_strategy_light_download_update;
    @Rule
    public HostRule host = new HostRule();
    /**
     * Every screen built by screen(), so closeScreens() can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<GSGenericFragmentActivity>> screens = new ArrayList<>();

    @Before
    public void freshStatics() throws Exception {
        // The sandbox keeps the receiver's registration between tests; a new run of the app has none.
        GSNetworkChangedReceiver.unregister(host.app);
    }

    @After
    public void closeScreens() {
        for (ActivityController<GSGenericFragmentActivity> c : screens) {
            c.pause().stop().destroy();
        }
    }

    GSGenericFragmentActivity call(String job, Object... args) {
        // The job starts its activity from the host, and screen() then picks up that intent.
        Bus.callData(host.host, job, args);
        return screen(host.host);
    }

    /** Builds the screen that the activity started last. */
    GSGenericFragmentActivity screen(Activity from) {
        // Popping removes the intent, so each started screen is built only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<GSGenericFragmentActivity> c = Robolectric.buildActivity(GSGenericFragmentActivity.class, intent).setup();
        screens.add(c);
        return c.get();
    }

    Fragment top(Activity from) {
        // The first fragment of the newly built screen, the one its intent named.
        return screen(from).getSupportFragmentManager().getFragments().get(0);
    }

    static String shown(Activity a) {
        // Joined with "|", so a pattern of several texts matches only where they sit next to each
        // other in that order.
        return String.join("|", HostRule.texts(a.getWindow().getDecorView()));
    }

    void waitShown(Activity a, String texts) {
        // A plain substring test, so a single text also matches inside a longer one.
        host.waitFor(() -> shown(a).contains(texts));
    }

    /** The visible row of the list that shows the text. */
    static View row(Activity a, int listId, String text) {
        // Only children the list has laid out are searched, so a row that is off screen gives
        // null.
        ListView list = a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (HostRule.texts(child).contains(text)) {
                return child;
            }
        }
        return null;
    }

    static void tap(Activity a, int listId, String text) {
        ListView list = a.findViewById(listId);
        View child = row(a, listId, text);
        int position = list.getPositionForView(child);
        // Goes through the item-click listener with the row's adapter position and item id, as a
        // real tap would.
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
    }

    /** The download indicator's picture (a drawable id, 0 when hidden) or, with "progress", its ring. */
    static int indicator(Activity a, String name, String what) {
        View row = row(a, R.id.booksList, name);
        // -1 when the row is not laid out, told apart from 0 for a hidden indicator.
        if (row == null) {
            return -1;
        }
        try {
            View view = row.findViewById(R.id.loading_circle);
            // Reads the private GSCircleLoadingView field named by what; "progress" yields the int
            // directly.
            Field f = GSCircleLoadingView.class.getDeclaredField(what);
            f.setAccessible(true);
            // Otherwise 0 when the indicator is not visible, else the resource id its drawable was
            // created from, for example DONE after a finished download.
            return what.equals("progress") ? f.getInt(view) : view.getVisibility() != View.VISIBLE ? 0
                    : shadowOf((android.graphics.drawable.Drawable) f.get(view)).getCreatedFromResId();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int icon(Activity a, String name) {
        return indicator(a, name, "picture");
    }

    static View circle(Activity a, String name) {
        // Taps go to the layout around the indicator.
        return row(a, R.id.booksList, name).findViewById(R.id.loading_circle_layout);
    }

    /** Taps the visible view that shows the text. */
    static void click(View view, String text) {
        // Recurses through all children, so every visible match is tapped, not just the first.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Lets the 500 ms tap guard pass. */
    static void later() {
        // 600 ms of main-looper time, 100 ms more than the guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    AlertDialog dialog(String message) {
        // Waits for a showing dialog whose message equals the text; String.valueOf turns a missing
        // message into "null", which never matches.
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    interface Step {
        /**
         * Unlike Runnable, a step may throw checked exceptions.
         */
        void run() throws Exception;
    }

    /**
     * Taps the download of a guide not downloaded before and runs the step while the row shows its
     * first progress and the download is held before its next one (events wait on the EventBus
     * lock, progress steps on Retroload's).
     */
    void duringDownload(Activity a, String name, String id, Step step) throws Exception {
        Object bus = EventBus.getDefault();
        // While this thread holds the bus monitor, event posts block on it.
        synchronized (bus) {
            circle(a, name).performClick();
            // The saved record shows progress once the first step has run.
            host.waitFor(() -> GSStrategyUtil.findModel(GSStrategyUtil.BOOK_RECORD, Long.parseLong(id)).progress > 0);
            // With Retroload's monitor held as well, no further progress step can run.
            synchronized (Retroload.getInstance()) {
                host.waitFor(() -> {
                    // wait() frees the bus monitor for up to 20 ms each round, letting the blocked
                    // events through to the row until it shows the loading picture.
                    bus.wait(20);
                    return icon(a, name) == LOADING;
                });
                // Both monitors are released when the step returns, and the download carries on.
                step.run();
            }
        }
    }

    void download(String id) throws Exception {
        // Bypasses the screen; the tests expect status 1 once a download has completed.
        Retroload.getInstance().startDownload(id);
        host.waitFor(() -> Retroload.getInstance().traceBookStatus(id).status == 1);
    }

    /** Gives the downloaded guide's record a hash the server no longer has. */
    static GSStrategyModel staleHash(long id) {
        GSStrategyModel stale = GSStrategyUtil.findModel(GSStrategyUtil.BOOK_RECORD, id);
        // A hash the server never gives out, so the list offers an update for this guide.
        stale.JsonHash = "an older version";
        GSStrategyUtil.saveModel(GSStrategyUtil.BOOK_RECORD, stale);
        return stale;
    }

    /** Makes the active network Wi-Fi or mobile and tells the receivers. */
    void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast makes registered receivers, such as the list's network receiver, react to
        // the change.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
