/*
 * Keeps the current page code in static state shared by all screens. write prefixes each action
 * with that code, while TraceLog does not use it.
 */
package ctrip.android.destination.view.util;

import android.util.Log;

import java.util.Map;

/**
 * Trace points of the screens. The analytics service is not rebuilt: the codes and their data are
 * only written to the log.
 */
public class TraceUtil {

    private static final String TAG = "TraceUtil";
    private static String pageCode = "";

    public static void changePageCode(String code) {
        // Null becomes empty, so write then logs "action /share" rather than "null/share".
        pageCode = code == null ? "" : code;
        Log.d(TAG, "page " + pageCode);
    }

    public static void write(String code) {
        write(code, null);
    }

    public static void write(String code, Map<String, ?> data) {
        // Example: after changePageCode("home"), write("search") logs "action home/search".
        Log.d(TAG, "action " + pageCode + "/" + code + (data == null ? "" : " " + data));
    }

    public static void TraceLog(String code, Map<String, ?> data) {
        Log.d(TAG, "trace " + code + " " + data);
    }
}
