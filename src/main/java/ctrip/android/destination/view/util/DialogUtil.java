/*
 * Builds AlertDialogs whose buttons and cancel events all go to one TwoButtonListener through the
 * shared answer and cancel factories. With a null listener, every button simply closes the dialog.
 */
package ctrip.android.destination.view.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The screens' confirmation dialogs. Each is returned unshown; the caller shows it.
 */
public class DialogUtil {

    public interface TwoButtonListener {
        void onYes();

        void onCancel();
    }

    /** A message with a confirm and a cancel button; backing out of a cancelable one counts as cancel. */
    public static Dialog createTwoButtonDialog(Context context, String message, String yesText, String cancelText,
                                               boolean cancelable, final TwoButtonListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(yesText, answer(listener, true))
                .setNegativeButton(cancelText, answer(listener, false))
                .setOnCancelListener(cancel(listener))
                .create();
        // When not cancelable, back does nothing and onCancel is reached only through the cancel
        // button; touching outside never cancels either dialog.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /** The hint shown on the first visit of the guide list: what pocket guides are for. */
    public static Dialog createStrategyHintDialog(Context context, final TwoButtonListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("口袋攻略")
                .setMessage("把目的地攻略下载到手机，没有网络也能随时翻看。点击攻略右侧的按钮即可下载，长按已下载的攻略可以删除。")
                .setPositiveButton("我知道了", answer(listener, true))
                .setOnCancelListener(cancel(listener))
                .create();
        // The dialog keeps the default cancelable setting, so back dismisses the hint and reports
        // onCancel even though the hint shows only a confirm button.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Maps a button click to onYes or onCancel. Clicking a button dismisses rather than cancels
     * the dialog, so the cancel listener does not send a second onCancel.
     */
    private static DialogInterface.OnClickListener answer(final TwoButtonListener listener, final boolean yes) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    if (yes) {
                        listener.onYes();
                    } else {
                        listener.onCancel();
                    }
                }
            }
        };
    }

    /**
     * Reports back presses and other cancels as onCancel, the same callback the negative button
     * gives.
     */
    private static DialogInterface.OnCancelListener cancel(final TwoButtonListener listener) {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        };
    }
}
