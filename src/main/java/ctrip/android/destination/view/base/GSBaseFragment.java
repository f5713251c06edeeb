/*
 * Gives destination fragments a page code field and two ways to leave their screen. Both first
 * check that the host activity is present and not already finishing.
 */
package ctrip.android.destination.view.base;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import ctrip.android.destination.view.support.Checker;

/**
 * Base of the destination screens: each sets its page code, and closes its host activity.
 */
public class GSBaseFragment extends Fragment {

    /** The page code the screen reports to the trace log. */
    public String PageCode = "";

    /** Closes the activity that hosts this fragment. */
    public void finishCurrentActivity() {
        Activity activity = getActivity();
        // needBreak is true for a detached (null) or finishing activity, so a late call does
        // nothing.
        if (!Checker.needBreak(activity)) {
            activity.finish();
        }
    }

    /** Replays a BACK key-down into the host activity, as the hardware key would. */
    protected void sendKeyBackEvent() {
        Activity activity = getActivity();
        if (!Checker.needBreak(activity)) {
            // Only a key-down is sent, with no key-up. GSGenericFragmentActivity acts on the BACK
            // key-down, so under that host this still goes back.
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }
}
