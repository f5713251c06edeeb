/*
 * A Handler tied to the main looper, whichever thread creates it.
 */
package ctrip.android.destination.view.support.handler;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler on the main thread, created without an outer class reference, for posting UI work.
 */
public class WeakHandler extends Handler {

    public WeakHandler() {
        // Passing the main looper explicitly means an instance built on a background thread still
        // runs its messages on the main thread.
        super(Looper.getMainLooper());
    }
}
