// Stand-in for the platform's environment switch (test / acceptance / production servers).
package ctrip.android.basebusiness.env;

import java.util.Locale;

public class Env {
    public enum NetworkEnvType {
        FAT, UAT, PRD
    }

    /** The system property "network.env" (FAT, UAT or PRD) picks it; production otherwise. */
    public static NetworkEnvType getNetworkEnvType() {
        try {
            return NetworkEnvType.valueOf(System.getProperty("network.env", "PRD").trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return NetworkEnvType.PRD;
        }
    }
}
