/*
 * process checks the calling thread and delivers the response through onResponse on the main
 * thread. On the main thread it calls directly; otherwise it posts through a single static
 * handler.
 */
package ctrip.android.destination.view.support.handler;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives a response from any thread and hands it to {@link #onResponse(Object)} on the main
 * thread.
 */
public abstract class GSResponseCallback {

    /**
     * One handler, tied to the main looper when the class loads, is shared by every instance.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public void process(final Object response) {
        // On the main thread, onResponse runs before process returns. From other threads it runs
        // later, after process has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onResponse(response);
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    onResponse(response);
                }
            });
        }
    }

    protected abstract void onResponse(Object response);
}
