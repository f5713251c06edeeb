// Stand-in for the host app's platform Application: gives code without a Context the running
// application.
package ctrip.base.component;

import android.app.Application;

public class CtripBaseApplication extends Application {
    private static CtripBaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** The running application (the manifest names this class). */
    public static CtripBaseApplication getInstance() {
        return instance;
    }
}
