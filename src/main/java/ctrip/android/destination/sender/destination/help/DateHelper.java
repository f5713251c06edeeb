/*
 * Formats the current local time as text.
 */
package ctrip.android.destination.sender.destination.help;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    /**
     * Now as "yyyy-MM-dd HH:mm:ss", so the strings sort in time order.
     */
    public static String getCurrentFormatDateStr() {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; the US locale
        // keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
