/*
 * Hands a url to the system as a VIEW intent, so whichever app or component claims it opens the
 * page. If none does, the user gets a short toast.
 */
package ctrip.android.destination.view.h5;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

/**
 * Opens a url with whatever handles it (browser or the host app's url router).
 */
public class GSH5Util {

    private static final String TAG = "GSH5Util";

    public static void goByUrl(Activity activity, String url, String title) {
        // A null or finishing activity is skipped, so nothing starts from a screen that is
        // closing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        goByUrlByContext(activity, url);
    }

    public static void goByUrlByContext(Context context, String url) {
        // A null or empty url is ignored without any message.
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Android requires NEW_TASK when an activity is started from a context that is not
            // itself an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "nothing opens " + url, e);
            Toast.makeText(context, "无法打开该页面", Toast.LENGTH_SHORT).show();
        }
    }
}
