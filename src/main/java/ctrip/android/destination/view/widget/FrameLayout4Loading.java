/*
 * Lays a single reusable mask FrameLayout over the layout's children and swaps its content for
 * each state. Every show method builds a fresh centred view and hands it to showMask, and hideMask
 * empties the mask. maskState records what is shown, so hideLoadingView can leave error, no-data
 * and custom views in place. All retry buttons share retryClick, which reads the listener at click
 * time.
 */
package ctrip.android.destination.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ctrip.android.basebusiness.sotp.models.ResponseModel;
import ctrip.android.destination.view.util.GSNetworkStateChecker;

/**
 * A frame whose content (its children from the layout) can be covered by one state view: loading,
 * an error with a retry button, no data, or a view made from a given layout with a text, a picture
 * and an optional retry button. The retry buttons call the listener set with
 * {@link #setRefreashClickListener}.
 */
public class FrameLayout4Loading extends FrameLayout {

    /** The picture shown with a made-up view: going (loading), nothing found, and failure. */
    public enum Emoji {
        GO, NODATA, MU
    }

    private static final String TAG = "FrameLayout4Loading";
    /**
     * These are the values of maskState. Only LOADING is ever tested; the others just record that
     * something other than loading covers the content.
     */
    private static final int NONE = 0;
    private static final int LOADING = 1;
    private static final int EXCEPTION = 2;
    private static final int NO_DATA = 3;
    private static final int DIY = 4;

    /**
     * Created on the first show and then reused for every state, so at most one state view exists.
     */
    private FrameLayout mask;
    private int maskState = NONE;
    private OnClickListener refreshListener;

    public FrameLayout4Loading(Context context) {
        super(context);
    }

    public FrameLayout4Loading(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayout4Loading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRefreashClickListener(OnClickListener listener) {
        this.refreshListener = listener;
    }

    public void showLoadingView() {
        showLoadingView(VISIBLE);
    }

    /**
     * Shows the loading view. With VISIBLE it covers the content; otherwise the spinner shows over
     * the content, which stays in sight.
     */
    public void showLoadingView(int coverVisibility) {
        LinearLayout box = newBox();
        ProgressBar progressBar = new ProgressBar(getContext());
        box.addView(progressBar);
        box.addView(newText("加载中..."));
        // Any visibility other than VISIBLE gives a transparent, unclickable mask, so the content
        // underneath keeps receiving touches.
        showMask(LOADING, box, coverVisibility == VISIBLE);
    }

    public void hideLoadingView() {
        hideLoadingView(GONE);
    }

    /** Takes the loading view away, leaving it at the given visibility (GONE or INVISIBLE). */
    public void hideLoadingView(int visibility) {
        // Only a loading view is removed. If a failure already replaced it with an error view, a
        // late hideLoadingView leaves that error showing.
        if (maskState == LOADING) {
            hideMask(visibility);
        }
    }

    /** Takes any state view away. */
    public void hideAllMask() {
        hideMask(GONE);
    }

    /** An error view with a retry button; the code is the caller's reason. */
    public void showExceptionView(int code) {
        Log.d(TAG, "exception view, code " + code);
        // The code only goes to the log. With no message, the generic failure text is used.
        showException(null);
    }

    /** An error view for a failed service call, with its message when it has one. */
    public void showExceptionView(ResponseModel response) {
        Log.d(TAG, "exception view, " + response);
        // A null response, or one with an empty error text, falls back to the generic failure
        // message.
        showException(response == null ? null : response.getErrorInfo());
    }

    public void showNoDataView() {
        LinearLayout box = newBox();
        box.addView(newEmoji(Emoji.NODATA));
        box.addView(newText("暂无数据"));
        showMask(NO_DATA, box, true);
    }

    /**
     * Shows the given layout over the content, with the text in its TextView and the emoji's
     * picture in its ImageView, and a retry button when showRefresh is set. The type is the
     * caller's code of the state (logged).
     */
    public void doShowDIYView(int type, int layoutId, String text, boolean showRefresh, Emoji emoji) {
        Log.d(TAG, "state view " + type + ": " + text);
        // Inflated against this frame without attaching, so the root's layout attributes are read.
        // showMask then replaces them with centred wrap_content parameters.
        ViewGroup box = (ViewGroup) LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        // find returns the first ImageView in a depth-first walk, which may be the root itself.
        // The layout must contain an ImageView, and a TextView as well.
        ImageView picture = find(box, ImageView.class);
        if (emoji == Emoji.GO) {
            // Going: a spinner stands in for the picture.
            picture.setVisibility(GONE);
            // The spinner goes in as the root's first child, ahead of the hidden picture.
            box.addView(new ProgressBar(getContext()), 0);
        } else {
            picture.setImageDrawable(emojiShape(emoji));
        }
        find(box, TextView.class).setText(text);
        if (showRefresh) {
            // The retry button is appended as the root's last child, after the layout's own views.
            box.addView(newRetryButton());
        }
        showMask(DIY, box, true);
    }

    private void showException(String message) {
        LinearLayout box = newBox();
        box.addView(newEmoji(Emoji.MU));
        String text;
        // Being offline takes priority: the no-network text replaces any server message.
        if (!GSNetworkStateChecker.checkNetworkState()) {
            text = "网络未连接，请检查网络设置";
        } else {
            text = TextUtils.isEmpty(message) ? "加载失败，请稍后再试" : message;
        }
        box.addView(newText(text));
        box.addView(newRetryButton());
        showMask(EXCEPTION, box, true);
    }

    /**
     * Looks up refreshListener on each click, so a listener set after the view is shown still
     * applies. With no listener, retry does nothing.
     */
    private final OnClickListener retryClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (refreshListener != null) {
                refreshListener.onClick(v);
            }
        }
    };

    private void showMask(int state, View content, boolean cover) {
        if (mask == null) {
            mask = new FrameLayout(getContext());
        }
        // A covering mask hides the content and takes the touches, so it cannot be used meanwhile.
        mask.setBackgroundColor(cover ? Color.WHITE : Color.TRANSPARENT);
        mask.setClickable(cover);
        if (mask.getParent() == null) {
            addView(mask, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            // Brings the mask above any children added after it, so the mask stays on top.
            mask.bringToFront();
        }
        // Drops the previous state's view, so each show replaces the old one instead of stacking
        // on it.
        mask.removeAllViews();
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        mask.addView(content, lp);
        mask.setVisibility(VISIBLE);
        maskState = state;
    }

    private void hideMask(int visibility) {
        if (mask != null) {
            mask.removeAllViews();
            // VISIBLE is turned into GONE, because an empty visible mask would still hide and
            // block the content.
            mask.setVisibility(visibility == VISIBLE ? GONE : visibility);
        }
        // Reset even when no mask exists yet, so later hideLoadingView calls do nothing.
        maskState = NONE;
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 is 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout newBox() {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(16), dp(16), dp(16), dp(16));
        return box;
    }

    private TextView newText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.parseColor("#666666"));
        view.setTextSize(14);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(10), 0, dp(10));
        return view;
    }

    private Button newRetryButton() {
        Button button = new Button(getContext());
        button.setText("刷新");
        button.setOnClickListener(retryClick);
        return button;
    }

    private ImageView newEmoji(Emoji emoji) {
        ImageView view = new ImageView(getContext());
        view.setImageDrawable(emojiShape(emoji));
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        return view;
    }

    /** A plain round picture per emoji: grey nothing found, orange failure. */
    private GradientDrawable emojiShape(Emoji emoji) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setSize(dp(48), dp(48));
        // Every emoji except MU gets the grey.
        shape.setColor(emoji == Emoji.MU ? Color.parseColor("#FF9A14") : Color.parseColor("#BBBBBB"));
        return shape;
    }

    /**
     * A depth-first, pre-order search. It returns the view itself when it matches, and null when
     * no view in the tree does.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
