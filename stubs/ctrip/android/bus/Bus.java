// Stand-in for the platform bus: routes "host/job" calls to the BusObject registered for the host.
package ctrip.android.bus;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Bus {
    private static final Map<String, BusObject> objects = new ConcurrentHashMap<>();

    /** Registers the object for its host; a later object for the same host replaces it. */
    public static void register(BusObject object) {
        objects.put(object.getHost(), object);
        object.onBundleCreate();
    }

    /** Hands the job to the object of its host (the part before the first "/"); null when none. */
    public static Object callData(Context context, String job, Object... args) {
        if (job == null) {
            return null;
        }
        int slash = job.indexOf('/');
        BusObject object = objects.get(slash < 0 ? job : job.substring(0, slash));
        return object == null ? null : object.doDataJob(context, job, args);
    }
}
