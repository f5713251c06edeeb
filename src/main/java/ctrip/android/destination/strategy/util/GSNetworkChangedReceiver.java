package ctrip.android.destination.strategy.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ctrip.android.destination.strategy.GS_StategyMainFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * Watches the network while the guide list is open; a Wi-Fi → mobile switch posts
 * NetworkEvent(WIFI_G4), a mobile → Wi-Fi switch NetworkEvent(G4_WIFI).
 */
public class GSNetworkChangedReceiver extends BroadcastReceiver {

    private static final int NONE = 0;
    private static final int WIFI = 1;
    private static final int MOBILE = 2;

    private static GSNetworkChangedReceiver receiver;

    private int last;

    public static synchronized void register(Context context) {
        if (receiver != null) {
            return;
        }
        Context app = context.getApplicationContext();
        receiver = new GSNetworkChangedReceiver();
        receiver.last = currentType(app);
        app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized void unregister(Context context) {
        if (receiver == null) {
            return;
        }
        try {
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        receiver = null;
    }

    private static int currentType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? WIFI : MOBILE;
    }

    private static GSNetworkSwitch toSwitch(int from, int to) {
        if (from == WIFI) {
            return to == MOBILE ? GSNetworkSwitch.WIFI_TO_MOBILE : to == NONE ? GSNetworkSwitch.WIFI_TO_NONE : null;
        }
        if (from == MOBILE) {
            return to == WIFI ? GSNetworkSwitch.MOBILE_TO_WIFI : to == NONE ? GSNetworkSwitch.MOBILE_TO_NONE : null;
        }
        return to == WIFI ? GSNetworkSwitch.NONE_TO_WIFI : to == MOBILE ? GSNetworkSwitch.NONE_TO_MOBILE : null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int now = currentType(context);
        GSNetworkSwitch change = toSwitch(last, now);
        last = now;
        if (change == GSNetworkSwitch.WIFI_TO_MOBILE) {
            EventBus.getDefault().post(new GS_StategyMainFragment.NetworkEvent(GS_StategyMainFragment.NetworkEvent.WIFI_G4));
        } else if (change == GSNetworkSwitch.MOBILE_TO_WIFI) {
            EventBus.getDefault().post(new GS_StategyMainFragment.NetworkEvent(GS_StategyMainFragment.NetworkEvent.G4_WIFI));
        }
    }
}
