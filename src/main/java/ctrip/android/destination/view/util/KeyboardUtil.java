/*
 * Hides the soft keyboard at once through the platform's input helper. Opening it is delayed so
 * the request comes once the box can take input.
 */
package ctrip.android.destination.view.util;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import ctrip.foundation.imm.CtripInputMethodManager;

/**
 * Shows and hides the soft keyboard.
 */
public class KeyboardUtil {

    public static void keyboardOff(Activity activity, View view) {
        CtripInputMethodManager.hideSoftInput(view);
    }

    /** Focuses the box and opens the keyboard once the fragment's view is on screen. */
    public static void keyboardOn(final Fragment fragment, final EditText editText) {
        // Focus is taken at once so the cursor shows, then again after 200 ms in case it moved
        // meanwhile.
        editText.requestFocus();
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the delay; in that case getActivity()
                // is null and the keyboard is not requested.
                if (fragment.getActivity() == null || !fragment.isAdded()) {
                    return;
                }
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 200);
    }
}
