/*
 * A JUnit rule that prepares each test and stops the server afterwards. before() clears statics
 * the sandbox keeps, starts the guide server on a free port and writes its URL to the
 * destination.server property. It also grants permissions, registers free storage, binds
 * GSPicDownLoadService, registers the bus objects and builds a bare host activity to start screens
 * from. opened() builds the screen a start led to, waitFor() runs the main looper until a
 * condition holds, and texts() lists what a view tree shows.
 */
package ctrip.android.destination.strategy;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ctrip.android.bus.Bus;
import ctrip.android.destination.sender.destination.help.PreferencesHelper;
import ctrip.android.destination.strategy.download.GSPicDownLoadService;
import ctrip.android.destination.view.common.GSGenericFragmentActivity;
import ctrip.android.destination.view.support.Checker;
import ctrip.business.util.CheckDoubleClick;
import guideserver.GuideServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host app's part for a test or the start example: the guide server stand-in on a free
 * localhost port, the module pointed at it, the bus entry registered, permissions granted, free
 * storage registered and the download service bindable.
 */
public class HostRule extends ExternalResource {
    public GuideServer server;
    public Application app;
    public FragmentActivity host;

    @Override
    protected void before() throws Throwable {
        // Makes XML parsing in the sandbox go through NamespaceSaxFactory.
        System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceSaxFactory.class.getName());
        // The sandbox keeps statics between tests, where a new run of the app starts without them.
        forget(PreferencesHelper.class, "instance", null);
        // Resets the click-guard times so a test's first tap is not dropped as a double tap.
        forget(Checker.class, "lastClickTime", 0L);
        forget(CheckDoubleClick.class, "lastClick", -1L);
        // Port 0 picks a free port, and getUrl() gives the address the module is pointed at.
        server = GuideServer.start(0);
        System.setProperty("destination.server", server.getUrl());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Total, free and available block counts: 1 << 20 is 1048576 blocks with 1 << 19, 524288,
        // free and available, so free-space checks see half the storage free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        // A service set up in the sandbox; its binder is handed to any bindService call for that
        // component.
        GSPicDownLoadService service = Robolectric.setupService(GSPicDownLoadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GSPicDownLoadService.class), service.onBind(new Intent()));
        // The same bus object is registered under both host names the jobs use.
        Bus.register(new DestinationStrategyBusObject("destinationstrategy"));
        Bus.register(new DestinationStrategyBusObject("destination"));
        // A bare activity with nothing on screen, used only to start screens from.
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private static void forget(Class<?> type, String name, Object value) throws Exception {
        // Sets a static field, private or not, to the given value.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Override
    protected void after() {
        // Stops this test's server; the next test's before() starts a new one.
        server.stop();
    }

    /** The screen the last start opened, from the activity that started it. */
    public GSGenericFragmentActivity opened(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // null when nothing has been started since the last read.
        if (intent == null) {
            return null;
        }
        return Robolectric.buildActivity(GSGenericFragmentActivity.class, intent).setup().get();
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds (background
     * work posts back to it).
     */
    public void waitFor(Callable<Boolean> condition) {
        // The deadline is 15 s of real time.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                // Each round moves the main looper's clock 20 ms and runs what is due; together
                // with the 20 ms sleep, which gives background threads real time, at most about
                // 750 rounds fit before the deadline.
                shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The texts shown on screen, top to bottom. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Texts are trimmed, and blank ones are dropped.
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                out.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
