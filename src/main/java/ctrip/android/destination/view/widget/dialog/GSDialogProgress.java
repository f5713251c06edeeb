/*
 * Builds a title-less Dialog holding a horizontal spinner and a message. The dialog is only built
 * here; callers show and dismiss it through mDialog.
 */
package ctrip.android.destination.view.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small dialog with a spinner and a message, for work the user waits on.
 */
public class GSDialogProgress {

    public final Dialog mDialog;

    public GSDialogProgress(Activity activity, String message, boolean cancelable) {
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp of padding around the content, which is also used as the gap between spinner and
        // text.
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText(message);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        mDialog = new Dialog(activity);
        // This call must come before setContentView, because the platform requires window features
        // to be requested first.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(layout);
        mDialog.setCancelable(cancelable);
        // One flag controls both the back key and touches outside.
        mDialog.setCanceledOnTouchOutside(cancelable);
    }
}
