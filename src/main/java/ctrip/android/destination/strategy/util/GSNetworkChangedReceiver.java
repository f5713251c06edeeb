/*
 * A single static receiver, registered on the application context for connectivity broadcasts,
 * remembers the last network type and compares each new one with it. register and unregister are
 * synchronized and do nothing when already in that state, so repeated calls do no harm.
 */
package ctrip.android.destination.strategy.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import ctrip.android.destination.strategy.GS_StategyMainFragment;
import ctrip.android.destination.view.util.GSNetworkStateChecker;

import org.greenrobot.eventbus.EventBus;

/**
 * Watches the network while the guide list is open; a Wi-Fi → mobile switch posts
 * NetworkEvent(WIFI_G4).
 */
public class GSNetworkChangedReceiver extends BroadcastReceiver {

    /**
     * Non-null exactly while registered; it guards both register and unregister.
     */
    private static GSNetworkChangedReceiver receiver;

    /**
     * Network type seen at the previous broadcast, seeded at register so the first broadcast
     * already compares against the real starting state.
     */
    private String last;

    public static synchronized void register(Context context) {
        if (receiver != null) {
            return;
        }
        Context app = context.getApplicationContext();
        receiver = new GSNetworkChangedReceiver();
        receiver.last = GSNetworkStateChecker.getNetType();
        app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized void unregister(Context context) {
        if (receiver == null) {
            return;
        }
        try {
            // An already unregistered receiver throws IllegalArgumentException, which is printed;
            // the field is cleared anyway.
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        receiver = null;
    }

    private static GSNetworkSwitch toSwitch(String from, String to) {
        // Only WIFI to MOBILE maps to a switch; MOBILE to WIFI or WIFI to WIFI, for example, gives
        // null.
        return "WIFI".equals(from) && "MOBILE".equals(to) ? GSNetworkSwitch.WIFI_TO_MOBILE : null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String now = GSNetworkStateChecker.getNetType();
        GSNetworkSwitch change = toSwitch(last, now);
        // Updated on every broadcast, so a Wi-Fi drop that passes through another type before
        // mobile posts nothing.
        last = now;
        if (change == GSNetworkSwitch.WIFI_TO_MOBILE) {
            EventBus.getDefault().post(new GS_StategyMainFragment.NetworkEvent(GS_StategyMainFragment.NetworkEvent.WIFI_G4));
        }
    }
}
