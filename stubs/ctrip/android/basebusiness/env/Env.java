// Stand-in for the platform's environment switch (test / acceptance / production servers):
// production is the only environment here.
package ctrip.android.basebusiness.env;

public class Env {
    public enum NetworkEnvType {
        FAT, UAT, PRD
    }

    public static NetworkEnvType getNetworkEnvType() {
        return NetworkEnvType.PRD;
    }
}
