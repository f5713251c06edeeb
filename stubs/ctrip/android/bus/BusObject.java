// Stand-in for the platform bus: the entry object a module registers for its host name.
package ctrip.android.bus;

import android.content.Context;

public abstract class BusObject {
    private final String host;

    public BusObject(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    /** Called once the object is registered with the bus. */
    public abstract void onBundleCreate();

    public abstract Object doDataJob(Context context, String job, Object... args);

    public abstract void doAsyncDataJob(Context context, String job, AsyncCallResultListener listener, Object... args);

    public abstract Object doURLJob(Context context, String job);

    public abstract void doAsyncURLJob(Context context, String job, AsyncCallResultListener listener);

    /** Receives the result of an asynchronous job. */
    public interface AsyncCallResultListener {
    }
}
