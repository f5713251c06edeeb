/*
 * Opens the platform's custom share sheet for an activity and builds each channel's content on
 * demand. The sheet asks the data-source listener for a model when the user picks a channel type,
 * and that request is forwarded to the ShareModelHandler. The outcome of the share only reaches
 * the log.
 */
package ctrip.android.destination.view.support.share;

import android.app.Activity;
import android.util.Log;

import ctrip.business.share.CTShare;
import ctrip.business.share.CTShareModel;

/**
 * Shares through CTShare, asking the handler for the model of the channel the user picks.
 */
public class GSCommonShareHelper {

    public interface ShareModelHandler {
        CTShareModel getShareModel(CTShare.CTShareType type);
    }

    private final Activity activity;
    private final ShareModelHandler handler;

    public GSCommonShareHelper(Activity activity, ShareModelHandler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public void doShare() {
        // A missing or finishing activity cannot host the share sheet, so nothing is shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new CTShare(activity, activity.getClass().getSimpleName()).doCustomShare(new CTShare.CTShareDataSourceListener() {
            @Override
            public CTShareModel getShareModel(CTShare.CTShareType type) {
                // Without a handler, every channel gets a null model.
                return handler == null ? null : handler.getShareModel(type);
            }
        }, new CTShare.CTShareResultListener() {
            @Override
            public void onShareResultBlock(CTShare.CTShareResult result, CTShare.CTShareType type, String error) {
                Log.d("GSCommonShareHelper", "share " + type + ": " + result + (error == null ? "" : " " + error));
            }
        });
    }
}
