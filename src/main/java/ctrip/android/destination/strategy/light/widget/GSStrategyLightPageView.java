/*
 * Shows one page of a vertical pager: a loading frame that wraps a pull layout around an
 * expandable list of sections. initWithData stores the page data, listeners, pager and position,
 * then installs the pull handlers. Content loads lazily the first time the window becomes visible,
 * 100 ms later on the shared WeakHandler. processWithData builds the list at once from a page
 * already marked downloaded; otherwise it fetches the page JSON, retrying null responses, hands
 * the parsed page to OnDownloadListener, and calls itself with that page. Pulling past HEIGHT at
 * the top or bottom moves the VerticalViewPager one item, while over-scroll sizes the top and
 * bottom hint strips.
 */
package ctrip.android.destination.strategy.light.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ctrip.android.basebusiness.utils.CommonUtil;
import ctrip.android.destination.strategy.R;
import ctrip.android.destination.strategy.light.entity.ThreeLevelChildren;
import ctrip.android.destination.strategy.light.entity.TwoLevelPage;
import ctrip.android.destination.strategy.light.util.GSStrategyLightUtil;
import ctrip.android.destination.strategy.light.widget.pull.MPullLayout;
import ctrip.android.destination.strategy.light.widget.pull.OnOverScrollListener;
import ctrip.android.destination.view.support.Checker;
import ctrip.android.destination.view.support.handler.GSResponseCallback;
import ctrip.android.destination.view.support.handler.WeakHandler;
import ctrip.android.destination.view.util.GSDeviceHelper;
import ctrip.android.destination.view.util.GSNetworkStateChecker;
import ctrip.android.destination.view.util.GSOkHttpClient;
import ctrip.android.destination.view.util.TraceUtil;
import ctrip.android.destination.view.widget.FrameLayout4Loading;

import java.util.Locale;

public class GSStrategyLightPageView extends FrameLayout {
    private Activity activity;
    private TwoLevelPage twoLevelPage;
    /**
     * When true, processWithData builds the list from twoLevelPage as it stands and skips the
     * download, the same as when the page itself has isPageDownload set.
     */
    private boolean isStrategyDownload;

    /**
     * Guards the one-time load in onWindowVisibilityChanged; nothing shown here sets it back to
     * false after the first load is posted.
     */
    private boolean isInited = false;
    private int districtId;
    /**
     * Id of the group to expand and select once the list is built; groups whose id does not match
     * keep their own needExpandChildren setting.
     */
    private int threeLevelChildrenId;
    private FrameLayout4Loading frameLayout4Loading;
    private ExpandableListView expandableListView;
    private OnDownloadListener onDownloadListener;
    private GSStrategyLightExpandListRelatedAdapter.OnRelatedClickedListener onRelatedClickedListener;
    private MPullLayout pullLayout;

    private VerticalViewPager verticalViewPager;
    /**
     * This page's index in the pager; it sets the view tag and picks the first-page and last-page
     * messages in the pull strips.
     */
    private int pagerPosition = 0;
    private int allPageSize = 0;
    private TextView bottomTV;
    private LinearLayout bottomLayout;
    private ImageView bottomImage;
    private TextView topTV;
    private LinearLayout topLayout;
    private ImageView topImage;
    private WeakHandler weakHandler;

    public GSStrategyLightPageView(Context context) {
        this(context, null);
    }

    public GSStrategyLightPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GSStrategyLightPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.gs_strategy_light_page_layout, this);
        frameLayout4Loading = (FrameLayout4Loading) findViewById(R.id.frameLayout4Loading);
        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
        pullLayout = (MPullLayout) findViewById(R.id.mPullLayout);

        bottomTV = (TextView) findViewById(R.id.bottomTV);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        bottomImage = (ImageView) findViewById(R.id.bottomImage);
        topTV = (TextView) findViewById(R.id.topTV);
        topLayout = (LinearLayout) findViewById(R.id.topLayout);
        topImage = (ImageView) findViewById(R.id.topImage);

        requestDisallowInterceptTouchEvent(true);
        // HEIGHT is static, so the first instance computes it and later ones reuse it: 1.5 times
        // the pull-layout height dimension, e.g. 60 px gives 90 px. It is both the release
        // threshold for the labels and the minimum pull that turns the page.
        if (HEIGHT == 0)
            HEIGHT = (int) (getResources().getDimensionPixelSize(R.dimen.gs_strategy_light_page_pull_layout_height) * 1.5);
        isInited = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void initWithData(Activity activity,
                             WeakHandler weakHandler,
                             int districtId,
                             TwoLevelPage twoLevelPage,
                             boolean isStrategyDownload,
                             int threeLevelChildrenId,
                             VerticalViewPager verticalViewPager,
                             int pagerPosition,
                             int allPageSize,
                             OnDownloadListener onDownloadListener,
                             GSStrategyLightExpandListRelatedAdapter.OnRelatedClickedListener onRelatedClickedListener) {
        this.activity = activity;
        this.weakHandler = weakHandler;
        this.twoLevelPage = twoLevelPage;
        this.isStrategyDownload = isStrategyDownload;
        this.districtId = districtId;
        this.threeLevelChildrenId = threeLevelChildrenId;
        this.onDownloadListener = onDownloadListener;
        this.onRelatedClickedListener = onRelatedClickedListener;
        Log.v("StrategyLightPage", "initWithData:districtId:" + districtId);
        this.verticalViewPager = verticalViewPager;
        this.pagerPosition = pagerPosition;
        this.allPageSize = allPageSize;
        // Tags the view with the position's text, e.g. "strategy-3" for position 3, so
        // findViewWithTag(getTagByPosition(3)) on an ancestor can locate this page.
        setTag(getTagByPosition(pagerPosition));

        // Must run after verticalViewPager and allPageSize are stored, because the pull callbacks
        // read them on every move.
        initPullLayout();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        setEnabled(true);
        // This check runs before the isInited check, so a page without a valid district shows the
        // exception view on every visibility change, including ones before initWithData has set
        // districtId.
        if (districtId <= 0) {
            Log.e("StrategyLightPage", "districtId <= 0 return:" + districtId);
            frameLayout4Loading.showExceptionView(0);
            return;
        }
        Log.w("StrategyLightPage", "onWindowVisibilityChanged:" + (visibility == VISIBLE ? "VISIBLE" : (visibility == INVISIBLE ? "INVISIBLE" : "GONE")) + ",districtId:" + districtId + ",_twoLevelPage:" + (twoLevelPage != null ? twoLevelPage.title : ""));
        // isInited is set right after posting, not when the runnable runs, so another VISIBLE
        // within the 100 ms delay does not queue a second load.
        if (visibility == VISIBLE && !isInited) {
            frameLayout4Loading.showLoadingView();
            weakHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.w("StrategyLightPage", "processWithData:districtId:" + districtId + ",_twoLevelPage:" + (twoLevelPage != null ? twoLevelPage.title : "") + "," + twoLevelPage.id + ",threeLevelChildrenId:" + threeLevelChildrenId);
                    processWithData(activity, districtId, twoLevelPage, isStrategyDownload, threeLevelChildrenId, onDownloadListener);
                }
            }, 100);
            isInited = true;
        }
    }

    private void processWithData(final Activity activity, final int districtId, final TwoLevelPage targetPage, boolean isStrategyDownload, final int threeLevelChildrenId, final OnDownloadListener onDownloadListener) {
        // Keeps the field in step with the page being shown, so the retry listener, log lines and
        // response callbacks refer to the downloaded page after the recursive call.
        twoLevelPage = targetPage;
        if (isStrategyDownload || targetPage.isPageDownload) {
            Log.e("StrategyLightPage", (targetPage.isPageDownload ? "直接离线：" : "递归离线:") + twoLevelPage.id + " : " + twoLevelPage.title + ",twoLevelPage.isPageDownload:" + targetPage.isPageDownload + ",isStrategyDownload:" + isStrategyDownload);

            Log.e("StrategyLightPage", "离线:" + twoLevelPage.children.toString());
            Log.e("StrategyLightPage", "离线:" + twoLevelPage.sections.toString());

            // The adapter's groups come from twoLevelPage.children, and the loop below reads them
            // back through getGroup.
            GSStrategyLightExpandListAdapter expandListAdapter = new GSStrategyLightExpandListAdapter(activity, districtId, twoLevelPage.id, twoLevelPage.children, null, onRelatedClickedListener);

            // A retry builds the list again, so the header and footer are added only once.
            if (!TextUtils.isEmpty(twoLevelPage.title) && expandableListView.getHeaderViewsCount() == 0)
                expandableListView.addHeaderView(getTwoLevelTitleHeaderView(activity, twoLevelPage.title, twoLevelPage.sections != null && twoLevelPage.sections.size() > 0));
            if (expandableListView.getFooterViewsCount() == 0)
                expandableListView.addFooterView(getFooterView(activity));
            expandableListView.setAdapter(expandListAdapter);

            // The listeners are removed before the expand and collapse calls below, so the
            // automatic expansion neither scrolls to each group nor writes trace events; the
            // listeners are attached again after the loop.
            expandableListView.setOnGroupExpandListener(null);
            expandableListView.setOnGroupCollapseListener(null);
            // Groups flagged needExpandChildren open as the loop passes them. When the target
            // group sits at index i > 0, group 0 (and group 1 when i > 1) is collapsed and its
            // flag cleared if it is not virtual. For a target at index 3 with groups 0 and 1
            // flagged, both open and then close, group 2 opens if flagged, and group 3 opens and
            // is selected.
            for (int i = 0, size = expandListAdapter.getGroupCount(); i < size; i++) {
                ThreeLevelChildren children = expandListAdapter.getGroup(i);
                if (children.id == threeLevelChildrenId) {
                    if (i > 0) {
                        ThreeLevelChildren firstGroup = expandListAdapter.getGroup(0);
                        if (!firstGroup.isVirtualChild() && firstGroup.needExpandChildren) {
                            firstGroup.needExpandChildren = false;
                            expandableListView.collapseGroup(0);
                        }
                        if (i > 1) {
                            ThreeLevelChildren secondGroup = expandListAdapter.getGroup(1);
                            if (!secondGroup.isVirtualChild() && secondGroup.needExpandChildren) {
                                secondGroup.needExpandChildren = false;
                                expandableListView.collapseGroup(1);
                            }
                        }
                    }
                    expandableListView.expandGroup(i, false);
                    expandableListView.setSelectedGroup(i);
                } else {
                    if (children.needExpandChildren)
                        expandableListView.expandGroup(i, false);
                }
            }
            expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    expandableListView.setSelectedGroup(groupPosition);
                    TraceUtil.write("c_unfold");

                }
            });
            expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition) {
                    TraceUtil.write("c_unfold");

                }
            });

            // The masks are hidden first; an adapter with zero groups then puts the exception view
            // back over the empty list.
            frameLayout4Loading.hideAllMask();
            if (expandListAdapter.getGroupCount() == 0) {
                frameLayout4Loading.showExceptionView(0);
                Log.e("StrategyLightPage", "showNoDataView");
            }
            Log.e("StrategyLightPage", "递归离线 结束");
        } else {

            // The refresh listener is installed before the network check, so the exception view
            // shown on failure can retry. It reuses the original targetPage with
            // isStrategyDownload false, so it downloads again unless that page already has
            // isPageDownload set.
            frameLayout4Loading.setRefreashClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    frameLayout4Loading.showLoadingView();
                    processWithData(activity, districtId, targetPage, false, threeLevelChildrenId, onDownloadListener);
                }
            });

            // Without a network the request is not sent at all; the user gets a toast and the
            // exception view.
            if (!GSNetworkStateChecker.checkNetworkState()) {
                CommonUtil.showToast("网络异常，请稍后再尝试下载吧");
                frameLayout4Loading.showExceptionView(0);
                return;
            }
            Log.e("StrategyLightPage", "开始下载页面:" + twoLevelPage.id + " : " + twoLevelPage.title);
            String url = targetPage.url;

            // An empty page url falls back to an address built from the page id.
            if (TextUtils.isEmpty(url)) {
                Log.e("StrategyLightPage", "新版小文件下载地址为空，使用老版小文件下载地址");
                url = GSStrategyLightUtil.getDownloadPageUrl(targetPage.id);
            }

            doGetRequest(url, new GSResponseCallback() {
                @Override
                protected void onResponse(Object response) {
                    // The callback may arrive after the activity has gone, so Checker.needBreak
                    // stops any view updates in that case.
                    if (Checker.needBreak(activity)) {
                        Log.e("StrategyLightPage", "Checker.needBreak(activity)==true return");
                        return;
                    }
                    // A null response here means doGetRequest has already used up its retries.
                    if (response == null) {
                        frameLayout4Loading.showExceptionView(0);
                        Log.e("StrategyLightPage", "数据为空:" + twoLevelPage.id + " : " + twoLevelPage.title);
                    } else {
                        String jsonResponse = (String) response;
                        try {
                            TwoLevelPage page = TwoLevelPage.parse(jsonResponse);
                            if (page != null) {
                                // Marking the parsed page as downloaded makes the recursive
                                // processWithData call take the build branch instead of
                                // downloading again. The listener gets the page first, so the
                                // caller can keep it for later visits.
                                page.isPageDownload = true;
                                if (onDownloadListener != null)
                                    onDownloadListener.onUpdate(page);
                                Log.e("StrategyLightPage", "下载成功:" + page.id + " : " + page.title);
                                Log.e("StrategyLightPage", "下载成功:size:" + page.children.size() + "," + page.children.toString());
                                Log.e("StrategyLightPage", "下载成功:size:" + page.sections.size() + "," + page.sections.toString());
                                Log.e("StrategyLightPage", "即将递归:" + page.id + " : " + page.title);
                                processWithData(activity, districtId, page, false, threeLevelChildrenId, onDownloadListener);
                                return;
                            } else
                                frameLayout4Loading.showExceptionView(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e("StrategyLightPage", "数据解析出错:" + twoLevelPage.id + " : " + twoLevelPage.title);
                        frameLayout4Loading.showExceptionView(0);
                    }
                }
            });
        }
    }

    /**
     * Wraps GSOkHttpClient.doGetRequest and resends the same url while the response is null. The
     * retry counter lives on this view, not on the request, so it goes back to 0 before any result
     * reaches the callback.
     */
    public void doGetRequest(final String url, final GSResponseCallback callback) {
        GSOkHttpClient.doGetRequest(url, null, new GSResponseCallback() {
            @Override
            protected void onResponse(Object response) {
                if (Checker.needBreak(activity)) {
                    Log.e("StrategyLightPage", "Checker.needBreak(activity)==true return");
                    return;
                }
                if (response == null) {
                    Log.e("StrategyLightPage", "数据为空:" + twoLevelPage.id + " : " + twoLevelPage.title);
                    Log.e("StrategyLightPage", "开始重试第" + RETRY_START + "次");
                    // Post-increment compares before counting: nulls at counts 0 to 4 are resent,
                    // so a sixth null in a row falls through with the count at 6. It is then reset
                    // and the callback gets null.
                    if (RETRY_START++ < RETRY_MAX) {
                        doGetRequest(url, callback);
                        return;
                    }
                }
                RETRY_START = 0;
                if (callback != null) {
                    callback.process(response);
                }
            }
        });
    }

    private static int HEIGHT = 0;
    /**
     * Controls whether this page handles touches itself; the overrides below read it through
     * isEnablePull.
     */
    private boolean enablePull = true;

    public boolean isEnablePull() {
        return enablePull;
    }

    public void setEnablePull(boolean enablePull) {
        this.enablePull = enablePull;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With pull disabled, every event is intercepted, so the list and pull layout inside get
        // none.
        if (!isEnablePull()) {
            Log.d("StrategyLightPage", "pageView:onInterceptTouchEvent:return true");
            return true;
        }
        Log.d("StrategyLightPage", "pageView:onInterceptTouchEvent:return super.onInterceptTouchEvent");
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With pull disabled, the event is consumed here rather than passed to FrameLayout.
        if (!isEnablePull()) {
            Log.d("StrategyLightPage", "pageView:onTouchEvent:return true");
            return true;
        }
        Log.d("StrategyLightPage", "pageView:onInterceptTouchEvent:return super.onTouchEvent");
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnablePull()) {
            Log.d("StrategyLightPage", "pageView:dispatchTouchEvent:return false");
            //对此消息不进行处理，之间由上层VerticalViewPager处理
            return false;
        }
        Log.d("StrategyLightPage", "pageView:onInterceptTouchEvent:return super.dispatchTouchEvent");
        return super.dispatchTouchEvent(ev);
    }

    @Nullable
    public static String getTagByPosition(int position) {
        // Formats with the default locale; setTag and any lookup both go through this method, so
        // the two strings match within one locale. Position 2 gives "strategy-2".
        return String.format(Locale.getDefault(), "strategy-%d", position);
    }

    /**
     * Scrolls the list back to its first item only if it has moved, and springs the pull layout
     * back only if it is offset, so a page left mid-pull starts fresh next time.
     */
    public void resetImmediately() {
        if (expandableListView.getFirstVisiblePosition() != 0) {
            GSStrategyLightUtil.smoothScrollToPositionFromTop(expandableListView, 0);
        }

        if (pullLayout.getCurrentY() != 0) {
            pullLayout.releaseActionUp();
        }
    }

    /**
     * Waits the pager's custom duration in milliseconds before resetting, so the page is not moved
     * back while that interval is still running.
     */
    public void reset() {
        weakHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetImmediately();
            }
        }, verticalViewPager.getCustomDuration());
    }

    public void initPullLayout() {
        pullLayout.setOnInterruptActionListener(new MPullLayout.OnInterruptActionListener() {
            @Override
            public boolean isInterruptActionUp(int distance, int allDistance) {
                return (allDistance >= 0 || verticalViewPager.getCurrentItem() != 0)
                        && (allDistance <= 0 || verticalViewPager.getCurrentItem() != allPageSize - 1);
            }

            @Override
            public void onInterruptActionUp(int distance, int allDistance) {
                // The pager is disabled while it changes item and is enabled again in onOverScroll
                // once the finger lifts or the offset returns to 0.
                verticalViewPager.setEnabled(false);
                if (allDistance > 0)
                    verticalViewPager.setCurrentItem(verticalViewPager.getCurrentItem() + 1);
                else if (allDistance < 0)
                    verticalViewPager.setCurrentItem(verticalViewPager.getCurrentItem() - 1);
            }

            @Override
            public int interruptMinDealt() {
                return HEIGHT;
            }

        });
        pullLayout.setOnOverScrollListener(new OnOverScrollListener() {
            @Override
            public void onOverScroll(int targetY, int currentY, boolean isActionUp) {
                // While the finger is down, pulling stays enabled only while the offset is back at
                // 0.
                if (!isActionUp)
                    pullLayout.setEnablePull(currentY == 0);
                if (isActionUp || currentY == 0)
                    verticalViewPager.setEnabled(true);
                Log.w("StrategyLightPage", "currentY:" + currentY);

                ViewGroup.LayoutParams topLayoutParams = topLayout.getLayoutParams();
                // A negative currentY means a downward pull and sets the height of the top strip.
                // A positive value sets the height of the bottom strip; the other strip gets 0.
                topLayoutParams.height = Math.max(0, -currentY);
                topLayout.setLayoutParams(topLayoutParams);

                // On the first page the top strip shows a fixed message without an arrow.
                // Elsewhere the label and arrow switch once currentY reaches -HEIGHT; with HEIGHT
                // 90, currentY -95 shows the release label with the up arrow and -40 the pull
                // label with the down arrow.
                if (pagerPosition == 0) {
                    topTV.setText("这是第一篇哦！");
                    topImage.setVisibility(View.GONE);
                } else {
                    topTV.setText(currentY <= -HEIGHT ? "松开加载上一节" : "下拉加载上一节");
                    topImage.setVisibility(View.VISIBLE);
                    topImage.setImageResource(currentY <= -HEIGHT ? R.drawable.gs_strategy_light_page_arrow_up : R.drawable.gs_strategy_light_page_arrow_down);
                }

                ViewGroup.LayoutParams bottomLayoutParams = bottomLayout.getLayoutParams();
                bottomLayoutParams.height = Math.max(0, currentY);
                bottomLayout.setLayoutParams(bottomLayoutParams);
                // On the last page the bottom strip shows a fixed closing message; elsewhere the
                // label changes once currentY reaches HEIGHT, e.g. 95 against a HEIGHT of 90.
                if (pagerPosition == allPageSize - 1) {
                    bottomTV.setText("全文结束，感谢观赏！");
                    bottomImage.setVisibility(View.GONE);
                } else {
                    bottomTV.setText(currentY >= HEIGHT ? "松开加载下一节" : "上拉加载下一节");
                    bottomImage.setVisibility(View.VISIBLE);
                    bottomImage.setImageResource(currentY < HEIGHT ? R.drawable.gs_strategy_light_page_arrow_up : R.drawable.gs_strategy_light_page_arrow_down);
                }
            }
        });
    }

    /**
     * Computed once when the class loads, from the device's density at that time.
     */
    private static final int dp30 = GSDeviceHelper.getPixelFromDip(30);

    /**
     * The title header gets a 30 dp bottom padding only when no sections follow it; with sections
     * the padding is 0. The view's other paddings are kept.
     */
    private View getTwoLevelTitleHeaderView(Context context, String title, boolean hasSections) {
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.gs_strategy_light_page_header, null);
        textView.setText(title);
        textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), hasSections ? 0 : dp30);
        return textView;
    }

    @SuppressLint("InflateParams")
    private View getFooterView(Context context) {
        View footerLayout = LayoutInflater.from(context).inflate(R.layout.gs_strategy_light_page_footer, null);
        footerLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return footerLayout;
    }

    /**
     * Consecutive null responses counted by doGetRequest; RETRY_MAX 5 allows five resends, six
     * requests in all, before the caller sees null.
     */
    private int RETRY_START = 0;
    private int RETRY_MAX = 5;

    /**
     * Receives each freshly downloaded and parsed page, already marked isPageDownload, before it
     * is built into the list.
     */
    public interface OnDownloadListener {
        void onUpdate(TwoLevelPage twoLevelPage);
    }
}
