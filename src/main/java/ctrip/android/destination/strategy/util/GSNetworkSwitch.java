/*
 * Names each transition between no network, mobile data and Wi-Fi.
 */
package ctrip.android.destination.strategy.util;

public enum GSNetworkSwitch {
    // NONE：无网络
    WIFI_TO_NONE, WIFI_TO_MOBILE, NONE_TO_MOBILE, NONE_TO_WIFI, MOBILE_TO_WIFI, MOBILE_TO_NONE
}
