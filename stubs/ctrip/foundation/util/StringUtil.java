// Stand-in for the platform's string helpers.
package ctrip.foundation.util;

public class StringUtil {

    public static boolean emptyOrNull(String text) {
        return text == null || text.length() == 0;
    }
}
