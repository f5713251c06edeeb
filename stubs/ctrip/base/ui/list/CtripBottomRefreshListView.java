// Stand-in for the platform's list with a bottom loading footer: the footer (spinner + text) is
// added when the view is built, and the screens switch it between loading, all loaded and hidden.
package ctrip.base.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CtripBottomRefreshListView extends ListView {
    private static final int LOADING = 0;
    private static final int ALL_LOADED = 1;
    private static final int HIDDEN = 2;

    private FrameLayout footerView;
    private LinearLayout footerRow;
    private ProgressBar footerProgress;
    private TextView footerText;
    private String loadingText = "";
    private String promptText = "";
    private int state = LOADING;

    public CtripBottomRefreshListView(Context context) {
        super(context);
        initFooter(context);
    }

    public CtripBottomRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFooter(context);
    }

    public CtripBottomRefreshListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFooter(context);
    }

    private void initFooter(Context context) {
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        footerRow = new LinearLayout(context);
        footerRow.setGravity(Gravity.CENTER);
        footerRow.setPadding(padding, padding, padding, padding);
        footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerRow.addView(footerProgress);
        footerText = new TextView(context);
        footerText.setPadding(padding, 0, 0, 0);
        footerRow.addView(footerText);
        footerView = new FrameLayout(context);
        footerView.addView(footerRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addFooterView(footerView, null, false);
        refreshFooter();
    }

    private void refreshFooter() {
        footerRow.setVisibility(state == HIDDEN ? View.GONE : View.VISIBLE);
        footerProgress.setVisibility(state == LOADING ? View.VISIBLE : View.GONE);
        footerText.setText(state == LOADING ? loadingText : promptText);
    }

    public void setLoadingText(String text) {
        loadingText = text;
        refreshFooter();
    }

    /** The text shown once everything is loaded. */
    public void setPromptText(String text) {
        promptText = text;
        refreshFooter();
    }

    public void setLoadFailText(String text) {
    }

    public void setFooterViewBackground(int resId) {
        footerView.setBackgroundResource(resId);
    }

    /** Nothing more to load: the footer shows the prompt text. */
    public void onAllLoaded() {
        state = ALL_LOADED;
        refreshFooter();
    }

    /** A load ended: the spinner goes, the prompt stays when everything is loaded. */
    public void onLoadMoreComplete() {
        if (state != ALL_LOADED) {
            state = HIDDEN;
        }
        refreshFooter();
    }

    /** Back to the first state, ready to load. */
    public void resetAll() {
        state = LOADING;
        refreshFooter();
    }

    public void hideDefaultFooterView() {
        state = HIDDEN;
        refreshFooter();
    }
}
