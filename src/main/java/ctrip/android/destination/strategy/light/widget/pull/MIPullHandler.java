/*
 * Gives access to the title, result and time text views of a pull header, so that callers can
 * update their text.
 */
package ctrip.android.destination.strategy.light.widget.pull;

import android.widget.TextView;

public interface MIPullHandler {

    // =>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=
    // custom update pull text
    // =>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=>=

    TextView getTitleTextView();

    TextView getResultTextView();

    TextView getTimeTextView();
}
