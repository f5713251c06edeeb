/*
 * Shares a guide chapter through GSCommonShareHelper. Fast repeated taps are dropped. Otherwise a
 * "c_share1" trace is written, and the helper gets a callback that builds the share model only
 * once the user picks a channel. The callback reads the id, chapter, title, city and image
 * captured from the call.
 */
package ctrip.android.destination.strategy.light.util;

import android.support.v4.app.FragmentActivity;

import ctrip.android.destination.sender.destination.help.PreferencesHelper;
import ctrip.android.destination.view.h5.GSH5Url;
import ctrip.android.destination.view.support.Checker;
import ctrip.android.destination.view.support.share.GSCommonShareHelper;
import ctrip.android.destination.view.util.TraceUtil;
import ctrip.base.component.CtripBaseApplication;
import ctrip.business.share.CTShare;
import ctrip.business.share.CTShareModel;

/**
 * 攻略分享工具类
 */

public class GSStrategyShareUtil {


    public static void doStrategyShare(final FragmentActivity activity, final int id, final int chapterId,
                                       final String title, final String city, final String imageUrl) {
        // A fast double tap returns here, before the trace and the share dialog.
        if (Checker.isFastDoubleClick()) {
            return;
        }

        TraceUtil.write("c_share1");

        GSCommonShareHelper shareHelper = new GSCommonShareHelper(activity, new GSCommonShareHelper.ShareModelHandler() {
            @Override
            public CTShareModel getShareModel(CTShare.CTShareType type) {
                CTShareModel shareModel = null;
                // Without app resources the callback returns a null model for every channel.
                if (CtripBaseApplication.getInstance().getResources() != null) {

                    // For id 12 and chapterId 3 this gives urlStart +
                    // "webapp/you/guides/new/12/3.html"; the alliance query is appended only when
                    // the "aBTestIsB" preference is true.
                    String shareUrl = GSH5Url.urlStart + "webapp/you/guides/new/" + id + "/" + chapterId + ".html" + (PreferencesHelper.getInstance(CtripBaseApplication.getInstance()).getBoolean("aBTestIsB", false) ? "?Allianceid=ALLIANCE_ID&sid=SID" : "");
                    // A null city is concatenated as the text "null".
                    String shareContent = "干货，旅行达人教你玩转" + city + "！旅行带上“口袋攻略”就够了！";
                    String imagePath = imageUrl;
                    switch (type) {
                        case CTShareTypeWeixinFriend:
                            shareModel = new CTShareModel(title, shareContent,  shareUrl, imagePath);
                            break;
                        case CTShareTypeWeixinCircle:
                            // Only the WeChat Moments channel uses the content text as its title;
                            // every other case, listed or default, uses the guide title.
                            shareModel = new CTShareModel(shareContent, shareContent, shareUrl, imagePath);
                            break;
                        case CTShareTypeSinaWeibo:
                        case CTShareTypeQQ:
                        case CTShareTypeQQZone:
                        case CTShareTypeSMS:
                        case CTShareTypeCopy:
                        case CTShareTypeEmail:
                        case CTShareTypeOSMore:
                            shareModel = new CTShareModel(title, shareContent,  shareUrl, imagePath);
                            break;
                        default:
                            shareModel = new CTShareModel(title, shareContent, shareUrl, imagePath);
                            break;
                    }
                }
                return shareModel;
            }
        });
        shareHelper.doShare();

    }

}
