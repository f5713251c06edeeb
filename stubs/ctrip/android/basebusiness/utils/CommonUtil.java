// Stand-in for the platform's UI helpers: a short toast from anywhere.
package ctrip.android.basebusiness.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ctrip.base.component.CtripBaseApplication;

public class CommonUtil {

    /** Shows the message in a short toast, on the main thread. */
    public static void showToast(final String message) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CtripBaseApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
