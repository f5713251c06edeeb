// Stand-in for the platform share SDK (social channels are not rebuilt): shares through Android's
// share sheet, the "more" channel, and reports the result.
package ctrip.business.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

public class CTShare {

    public enum CTShareType {
        CTShareTypeWeixinFriend, CTShareTypeWeixinCircle, CTShareTypeSinaWeibo, CTShareTypeQQ, CTShareTypeQQZone,
        CTShareTypeSMS, CTShareTypeEmail, CTShareTypeCopy, CTShareTypeOSMore
    }

    public enum CTShareResult {
        CTShareResultSuccess, CTShareResultFail
    }

    /** Gives the model to share on a channel. */
    public interface CTShareDataSourceListener {
        CTShareModel getShareModel(CTShareType type);
    }

    public interface CTShareResultListener {
        void onShareResultBlock(CTShareResult result, CTShareType type, String error);
    }

    private final Activity activity;

    public CTShare(Activity activity, String pageCode) {
        this.activity = activity;
    }

    /** Opens the share sheet with the data source's model for the system channel. */
    public void doCustomShare(CTShareDataSourceListener dataSource, CTShareResultListener resultListener) {
        CTShareType type = CTShareType.CTShareTypeOSMore;
        CTShareModel model = dataSource == null ? null : dataSource.getShareModel(type);
        String error = null;
        if (activity == null || model == null) {
            error = "nothing to share";
        } else {
            String text = model.getContent();
            if (!TextUtils.isEmpty(model.getWebpageUrl())) {
                text = TextUtils.isEmpty(text) ? model.getWebpageUrl() : text + " " + model.getWebpageUrl();
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, model.getTitle());
            send.putExtra(Intent.EXTRA_TEXT, text);
            try {
                activity.startActivity(Intent.createChooser(send, model.getTitle()));
            } catch (ActivityNotFoundException e) {
                error = e.getMessage();
            }
        }
        if (resultListener != null) {
            resultListener.onShareResultBlock(error == null ? CTShareResult.CTShareResultSuccess
                    : CTShareResult.CTShareResultFail, type, error);
        }
    }
}
