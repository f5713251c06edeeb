/*
 * Shows one district's guide book as a vertically swiped pager of second-level pages, with a left
 * drawer catalogue, a title bar, share and search buttons and a download bar. Callers launch it
 * through the static goTo overloads, which pack ids into fragment arguments that onAttach reads
 * back. Once the view is built, storage permission is checked. When it is held,
 * refreshCatalogueView parses a locally downloaded book or lets the catalogue load one, and the
 * catalogue's load listener then fills the pager, title and share button. Download progress
 * arrives as EventBus ProgressEvents between onAttach and onDestroy and is posted to the handler
 * to update the download bar; a finished download reloads the catalogue.
 */
package ctrip.android.destination.strategy.light;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ctrip.android.basebusiness.permission.PermissionListener;
import ctrip.android.basebusiness.permission.PermissionUtils;
import ctrip.android.basebusiness.permission.PermissionsDispatcher;
import ctrip.android.basebusiness.utils.CommonUtil;
import ctrip.android.bus.Bus;
import ctrip.android.destination.strategy.GSStrategySearchFragment;
import ctrip.android.destination.strategy.R;
import ctrip.android.destination.strategy.light.entity.OneLevelCategory;
import ctrip.android.destination.strategy.light.entity.StrategyBook;
import ctrip.android.destination.strategy.light.entity.TwoLevelPage;
import ctrip.android.destination.strategy.light.util.GSStrategyLightUtil;
import ctrip.android.destination.strategy.light.util.GSStrategyShareUtil;
import ctrip.android.destination.strategy.light.util.MPagerAdapter;
import ctrip.android.destination.strategy.light.widget.GSRichTextView;
import ctrip.android.destination.strategy.light.widget.GSStrategyLightCatalogueView;
import ctrip.android.destination.strategy.light.widget.GSStrategyLightDownloadView;
import ctrip.android.destination.strategy.light.widget.GSStrategyLightExpandListRelatedAdapter;
import ctrip.android.destination.strategy.light.widget.GSStrategyLightPageView;
import ctrip.android.destination.strategy.light.widget.VerticalViewPager;
import ctrip.android.destination.strategy.newdownload.ImageUrlRetriever;
import ctrip.android.destination.strategy.newdownload.ProgressEvent;
import ctrip.android.destination.strategy.newdownload.Retroload;
import ctrip.android.destination.strategy.newdownload.Worker;
import ctrip.android.destination.strategy.newdownload.callback.BookStatusCallback;
import ctrip.android.destination.view.base.GSBaseFragment;
import ctrip.android.destination.view.common.GSGenericFragmentActivity;
import ctrip.android.destination.view.gshome.footprints.FootPrintType;
import ctrip.android.destination.view.h5.GSH5Url;
import ctrip.android.destination.view.h5.GSH5Util;
import ctrip.android.destination.view.support.Checker;
import ctrip.android.destination.view.support.handler.WeakHandler;
import ctrip.android.destination.view.util.GSDeviceHelper;
import ctrip.android.destination.view.util.TraceUtil;
import ctrip.android.destination.view.widget.FrameLayout4Loading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Hosts the guide pager and acts as the click listener for the title-bar buttons and as the
 * permission callback target for the storage request.
 */
public class GSStrategyLightFragment extends GSBaseFragment implements View.OnClickListener, PermissionListener {

    /**
     * Argument keys written by goTo and read back in onAttach; both sides must use the same
     * constants or the ids arrive as their default 0.
     */
    private static final String KEY_DISTRICTID = "KEY_DISTRICTID";
    private static final String KEY_TWO_LEVEL_PAGE_ID = "KEY_TWO_LEVEL_PAGE_ID";
    private static final String KEY_THREE_LEVEL_CHILDREN_ID = "KEY_THREE_LEVEL_CHILDREN_ID";
    private static final String KEY_SHOW_MENU = "KEY_SHOW_MENU";
    private static final String KEY_KEY_WORDS = "KEY_KEY_WORDS";
    /**
     * Passed to the pager's setCustomDuration so jumps between pages animate with this fixed
     * duration.
     */
    private static final int VIEW_PAGER_ANIMATION_DURATION = 600;

    /**
     * Request code handed to the permission dispatcher for the storage read/write request.
     */
    private static final int REQUEST_CODE_ASK_MISS_PERMISSIONS = 132;

    /**
     * Set in onAttach by casting the host, so the host must be a FragmentActivity or the cast
     * throws.
     */
    private FragmentActivity activity;
    private FrameLayout4Loading frameLayout4Loading;
    private VerticalViewPager verticalViewPager;
    private GSStrategyLightCatalogueView catalogueView;
    private GSStrategyLightDownloadView downloadView;
    private DrawerLayout drawerLayout;

    private MPagerAdapter<TwoLevelPage> pagerAdapter;

    private TextView titleSubTV;
    private TextView titleTV;
    private View spaceView;
    private View shareIV;

    /**
     * The district id doubles as the download book id, always passed to the downloader as
     * String.valueOf(districtId).
     */
    private int districtId;
    /**
     * Starts as the requested page id from the arguments; refreshTitle overwrites it with the page
     * currently shown, so sharing and trace logs follow the user.
     */
    private int twoLevelPageId;
    /**
     * Passed unchanged to every page view so a page can open at this third-level child.
     */
    private int threeLevelChildrenId;
    private int relatedThreeLevelChildrenId = 0;
    /**
     * A value of 1 makes initShowMenu open the drawer once after the first load attempt; it is
     * then reset to 0.
     */
    private int showMenu;
    /**
     * Holds at most one keyword when filled by the single-keyword goTo; null when no keyword was
     * given.
     */
    private ArrayList<String> keywords;
    /**
     * Runs the delayed catalogue jumps and the posted loading and download-event work.
     */
    private WeakHandler weakHandler = new WeakHandler();

    /**
     * A related link to the same district reopens this guide in a new activity at the given page;
     * a link to another district opens the detail page by URL instead.
     */
    private GSStrategyLightExpandListRelatedAdapter.OnRelatedClickedListener onRelatedClickedListener = new GSStrategyLightExpandListRelatedAdapter.OnRelatedClickedListener() {
        @Override
        public void onClick(int districtId, int twoLevelPageId, int threeLevelChildrenId) {
            TraceUtil.write("c_pages");
            if (districtId == GSStrategyLightFragment.this.districtId) {
                GSStrategyLightFragment.goTo(activity, districtId, twoLevelPageId, threeLevelChildrenId);
            } else {
                GSH5Util.goByUrl(activity, GSH5Url.getStrategyDetailUrl(districtId, twoLevelPageId, threeLevelChildrenId), "");
            }

        }
    };
    /**
     * Null until a book is parsed locally or delivered by the catalogue; share, title and pager
     * refreshes all check it.
     */
    private StrategyBook strategyBook;
    /**
     * Index of the page selected before the current one, so onPageSelected can reset the page
     * being left.
     */
    private int lastPosition = 0;
    /**
     * Title of the page currently shown, set by refreshTitle and passed to the share call.
     */
    private String twoLevelPageTitle = "";
    /**
     * Scheme map taken from ImageUrlRetriever on each successful load and registered with
     * GSRichTextView for rich-text images.
     */
    private HashMap<String, String> supportedSchemes;
    /**
     * Receives the catalogue's load result; both outcomes refresh the share button and run
     * initShowMenu, so a requested drawer opens even after a failure.
     */
    private GSStrategyLightCatalogueView.OnLoadListener onLoadListener = new GSStrategyLightCatalogueView.OnLoadListener() {
        @Override
        public void onLoadSuccess(StrategyBook strategyBook) {
            final long start = System.currentTimeMillis();
            GSStrategyLightFragment.this.strategyBook = strategyBook;
            if (GSStrategyLightFragment.this.strategyBook != null) {
                // The map is removed and then added again on every successful load; onDestroy
                // later calls removeSupportedSchemes with null.
                GSStrategyLightFragment.this.supportedSchemes = ImageUrlRetriever.getInstance().getMap();
                GSRichTextView.removeSupportedSchemes(supportedSchemes);
                GSRichTextView.addSupportedSchemes(supportedSchemes);

                // The download bar size, pager, share button and mask are updated in that order,
                // and the loading mask is hidden only after the pager has its data.
                downloadView.updateSize(GSStrategyLightFragment.this.strategyBook.getTotalSize());
                refreshViewPager();
                refreshShareButtonVisible();
                frameLayout4Loading.hideAllMask();

                // Records a footprint from the first category's book and district names plus a
                // deep link built from this fragment's districtId; for districtId 2 the link ends
                // with cyDestId=2 and that category's type.
                if (GSStrategyLightFragment.this.strategyBook != null && GSStrategyLightFragment.this.strategyBook.getCategoryList() != null && GSStrategyLightFragment.this.strategyBook.getCategoryList().size() > 0) {
                    OneLevelCategory category = GSStrategyLightFragment.this.strategyBook.getCategoryList().get(0);
                    /*插入足迹 S*/
                    Bus.callData(GSStrategyLightFragment.this.getActivity(), "destination/addFootPrint", FootPrintType.POCKET_BOOK.ordinal(), category.PocketBookName + "口袋攻略", category.DistrictName,
                            String.format(Locale.US, "ctrip://wireless/destination/toWikiDetail?cyDestId=%d&categorytype=%s", GSStrategyLightFragment.this.districtId, category.category_type));
                    /*插入足迹 E*/
                }
            } else {
                // A null book shows the exception view, whose refresh click runs
                // refreshCatalogueView again.
                frameLayout4Loading.showExceptionView(0);
            }
            initShowMenu();
            Log.e("jdoe", "onLoadSuccess:" + (System.currentTimeMillis() - start) + "ms");
        }

        @Override
        public void onLoadFailure() {
            final long start = System.currentTimeMillis();
            frameLayout4Loading.showExceptionView(0);
            refreshShareButtonVisible();
            initShowMenu();
            Log.e("jdoe", "onLoadFailure:" + (System.currentTimeMillis() - start) + "ms");
        }
    };
    private int initPosition = -1;
    /**
     * Download and update both start a full download of this district's book; an exception from
     * the start call is only printed and leaves the bar as it was. Resume and pause are not
     * wrapped.
     */
    private GSStrategyLightDownloadView.OnBehaviorListener onBehaviorListener = new GSStrategyLightDownloadView.OnBehaviorListener() {
        @Override
        public void doDownload() {
            try {
                Retroload.getInstance().startDownload(String.valueOf(districtId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void doUpdate() {
            try {
                Retroload.getInstance().startDownload(String.valueOf(districtId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void doResume() {
            Retroload.getInstance().resumeDownload(String.valueOf(districtId));
        }

        @Override
        public void doPause() {
            Retroload.getInstance().pauseDownload(String.valueOf(districtId));
        }
    };

    /**
     * The shorter goTo overloads fill the missing page and child ids with 0 and the keyword with
     * an empty string.
     */
    public static void goTo(Activity activity, int districtId) {
        goTo(activity, districtId, 0);
    }

    public static void goTo(Activity activity, int districtId, int twoLevelPageId) {
        goTo(activity, districtId, twoLevelPageId, 0);
    }

    public static void goTo(Activity activity, int districtId, int twoLevelPageId, int threeLevelChildrenId) {
        goTo(activity, districtId, twoLevelPageId, threeLevelChildrenId, "");
    }

    /**
     * A non-empty keyword becomes a one-element list; null or empty gives a null list, so no
     * keyword entry is written to the bundle.
     */
    public static void goTo(Activity activity, int districtId, int twoLevelPageId, int threeLevelChildrenId, String keyword) {
        ArrayList<String> keywords = null;
        if (!TextUtils.isEmpty(keyword)) {
            keywords = new ArrayList<>();
            keywords.add(keyword);
        }
        goTo(activity, districtId, twoLevelPageId, threeLevelChildrenId, 0, keywords);
    }

    /**
     * Rejects a district id of zero or below, or an activity that Checker.needBreak flags, with an
     * error toast and no navigation. isShowMenu 1 asks for the drawer to open after loading.
     */
    public static void goTo(Activity activity, int districtId, int twoLevelPageId, int threeLevelChildrenId, int isShowMenu, ArrayList<String> keywords) {
        if (districtId <= 0 || Checker.needBreak(activity)) {
            CommonUtil.showToast("参数错误");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_DISTRICTID, districtId);
        bundle.putInt(KEY_TWO_LEVEL_PAGE_ID, twoLevelPageId);
        bundle.putInt(KEY_THREE_LEVEL_CHILDREN_ID, threeLevelChildrenId);
        bundle.putInt(KEY_SHOW_MENU, isShowMenu);
        if (keywords != null) {
            bundle.putStringArrayList(KEY_KEY_WORDS, keywords);
        }
        // Starts the generic fragment host activity, which creates this fragment with the bundle
        // as its arguments.
        GSGenericFragmentActivity.start(activity, GSStrategyLightFragment.class, bundle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
        // Without arguments every id keeps its default 0 and keywords stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            districtId = bundle.getInt(KEY_DISTRICTID, 0);
            twoLevelPageId = bundle.getInt(KEY_TWO_LEVEL_PAGE_ID, 0);
            threeLevelChildrenId = bundle.getInt(KEY_THREE_LEVEL_CHILDREN_ID, 0);
            showMenu = bundle.getInt(KEY_SHOW_MENU, 0);
            keywords = bundle.getStringArrayList(KEY_KEY_WORDS);
        }
        // Registered here and unregistered in onDestroy, so ProgressEvents can arrive before the
        // view exists; onEvent checks downloadView for null for that reason.
        EventBus.getDefault().register(this);
        // Sets the inherited page code and tells TraceUtil about it, so later trace writes from
        // this page are filed under it.
        PageCode = "pocketguide_details";
        TraceUtil.changePageCode(PageCode);
    }

    /**
     * Finds every view first, because the init and refresh calls after it use those fields. The
     * permission check runs last because it may start the catalogue load, which needs the loading
     * frame and catalogue. Elapsed times are written to the log.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final long start = System.currentTimeMillis();
        View rootView = inflater.inflate(R.layout.gs_strategy_light_fragment, container, false);
        frameLayout4Loading = (FrameLayout4Loading) rootView.findViewById(R.id.frameLayout4Loading);
        verticalViewPager = (VerticalViewPager) rootView.findViewById(R.id.verticalViewPager);
        catalogueView = (GSStrategyLightCatalogueView) rootView.findViewById(R.id.catalogueView);
        downloadView = (GSStrategyLightDownloadView) rootView.findViewById(R.id.downloadView);
        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawerLayout);

        titleSubTV = (TextView) rootView.findViewById(R.id.titleSubTV);
        titleTV = (TextView) rootView.findViewById(R.id.titleTV);
        spaceView = rootView.findViewById(R.id.spaceView);
        shareIV = rootView.findViewById(R.id.shareIV);

        shareIV.setOnClickListener(this);

        // The refresh click on the exception view retries the whole catalogue load.
        frameLayout4Loading.setRefreashClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshCatalogueView();
            }
        });
        rootView.findViewById(R.id.backIV).setOnClickListener(this);
        rootView.findViewById(R.id.searchIV).setOnClickListener(this);
        rootView.findViewById(R.id.catalogueButton).setOnClickListener(this);
        initCatalogueView();
        initViewPager();
        // Shows the download bar state from the downloader's stored status before any book is
        // loaded.
        refreshDownloadView();
        // No book is loaded yet at this point, so this first call hides the share button.
        refreshShareButtonVisible();
        checkStoragePermission();
        Log.e("jdoe", "onCreateView:" + (System.currentTimeMillis() - start) + "ms");
        return rootView;
    }

    /**
     * Dispatches the title-bar buttons by view id and writes a trace event for back, search and
     * catalogue.
     */
    @SuppressLint("RtlHardcoded")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backIV) {
            TraceUtil.write("c_back");
            sendKeyBackEvent();
        } else if (id == R.id.searchIV) {
            TraceUtil.write("c_search");
            GSStrategySearchFragment.goTo(activity, districtId);
        } else if (id == R.id.catalogueButton) {
            TraceUtil.write("c_catalog");
            if (drawerLayout != null) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        } else if (id == R.id.shareIV) {
            // Share needs a loaded book with at least one category; it uses the first category's
            // name and image and the page id and title last set by refreshTitle.
            if (strategyBook != null && strategyBook.getCategoryList() != null && strategyBook.getCategoryList().size() > 0) {
                OneLevelCategory oneLevelCategory = strategyBook.getCategoryList().get(0);
                GSStrategyShareUtil.doStrategyShare(activity, districtId, twoLevelPageId, twoLevelPageTitle, oneLevelCategory.PocketBookName, oneLevelCategory.ShareImageUrl);
            }
        }
    }

    /**
     * Sizes the drawer catalogue and wires its child and group clicks to pager jumps.
     */
    private void initCatalogueView() {
        final long start = System.currentTimeMillis();
        ViewGroup.LayoutParams layoutParams = catalogueView.getLayoutParams();
        // The drawer width is the screen width scaled by 0.75/0.95; a 1080 px screen gives 1080 *
        // 0.789... = 852.6, truncated to 852.
        layoutParams.width = (int) (GSDeviceHelper.getScreenWidth() * (0.75f / 0.95f));
        catalogueView.setLayoutParams(layoutParams);

        // A child click closes the drawer, then 200 later moves the pager to that page's index in
        // the book's flat page list.
        catalogueView.setOnChildClickListener(new GSStrategyLightCatalogueView.OnChildClickListener() {
            @SuppressLint("RtlHardcoded")
            @Override
            public void onChildClick(final TwoLevelPage twoLevelPage, int position) {
                final long start = System.currentTimeMillis();
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
                weakHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (twoLevelPage != null && verticalViewPager != null && strategyBook != null && strategyBook.getTwoLevelPages() != null) {
                            // indexOf compares with equals; a page missing from the list gives -1
                            // and the range check skips the jump.
                            int index = strategyBook.getTwoLevelPages().indexOf(twoLevelPage);
                            if (index >= 0 && index < strategyBook.getTwoLevelPages().size()) {
                                Log.e("jdoe", "setOnChildClickListener:setCurrentItem:start:" + index);
                                verticalViewPager.setCurrentItem(index);
                                Log.e("jdoe", "setOnChildClickListener:setCurrentItem:end:" + index);
                            }
                        }
                        Log.e("jdoe", "onChildClick:" + (System.currentTimeMillis() - start) + "ms");
                    }
                }, 200);

            }
        });

        // A group click closes the drawer, then 200 later jumps to the first page of that
        // category; a category with no pages does nothing.
        catalogueView.setOnGroupClickListener(new GSStrategyLightCatalogueView.OnGroupClickListener() {
            @SuppressLint("RtlHardcoded")
            @Override
            public void onGroupClick(final OneLevelCategory oneLevelCategory, int position) {
                final long start = System.currentTimeMillis();
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
                weakHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        List<TwoLevelPage> twoLevelPages = strategyBook.getTwoLevelPages();
                        if (twoLevelPages != null && oneLevelCategory != null && oneLevelCategory.pages != null && oneLevelCategory.pages.size() > 0) {
                            TwoLevelPage firstTwoLevelPage = oneLevelCategory.pages.get(0);
                            int index = twoLevelPages.indexOf(firstTwoLevelPage);
                            if (index >= 0 && index < strategyBook.getTwoLevelPages().size()) {
                                Log.e("jdoe", "onGroupClick:setCurrentItem:start:" + index);
                                verticalViewPager.setCurrentItem(index);
                                Log.e("jdoe", "onGroupClick:setCurrentItem:end:" + index);
                            }
                        }
                        Log.e("jdoe", "onGroupClick:" + (System.currentTimeMillis() - start) + "ms");
                    }
                }, 200);
            }
        });
        Log.e("jdoe", "initCatalogueView:" + (System.currentTimeMillis() - start) + "ms");

    }

    /**
     * Builds the adapter, the page-change listener and the pager settings, then attaches the
     * adapter last.
     */
    private void initViewPager() {
        final long start = System.currentTimeMillis();
        // Each position gets a freshly built page view from createPageView.
        pagerAdapter = new MPagerAdapter<TwoLevelPage>(activity) {
            @Override
            protected View getView(TwoLevelPage data, int position) {
                return createPageView(data, position);
            }

            @Override
            public int getItemPosition(Object object) {
                // Returning POSITION_NONE makes the pager drop and rebuild every page on each data
                // change, so a reloaded book never shows stale page views.
                return POSITION_NONE;
            }

            @Override
            public Parcelable saveState() {
                // No adapter state is saved or restored; pages are always rebuilt from
                // strategyBook.
                return null;
            }

            @Override
            public void restoreState(Parcelable parcelable, ClassLoader classLoader) {

            }

            protected View createPageView(final TwoLevelPage twoLevelPage, int position) {
                final long start = System.currentTimeMillis();
                GSStrategyLightPageView view = new GSStrategyLightPageView(activity);
                // Whether the book is downloaded is read at the moment each page is built, so
                // pages created after a finished download see the new value.
                view.initWithData(activity, weakHandler, districtId, twoLevelPage, isStrategyAlreadyDownload(), threeLevelChildrenId, verticalViewPager, position, pagerAdapter.getCount(), new GSStrategyLightPageView.OnDownloadListener() {
                    // The fresh page's fields are copied into the existing object instead of
                    // replacing it, so the instance already in the adapter's data keeps its place
                    // while carrying the new content.
                    @Override
                    public void onUpdate(TwoLevelPage newTwoLevelPage) {
                        twoLevelPage.isPageDownload = newTwoLevelPage.isPageDownload;
                        twoLevelPage.id = newTwoLevelPage.id;
                        twoLevelPage.title = newTwoLevelPage.title;
                        twoLevelPage.RelatedId = newTwoLevelPage.RelatedId;
                        twoLevelPage.RelatedType = newTwoLevelPage.RelatedType;
                        twoLevelPage.sections = newTwoLevelPage.sections;
                        twoLevelPage.children = newTwoLevelPage.children;
                        Log.w("jdoe", "pagerAdapter:getView:onUpdate:" + twoLevelPage.id + " : " + twoLevelPage.title);
                    }
                }, onRelatedClickedListener);
                Log.d("jdoe", "pagerAdapter:getView:" + (System.currentTimeMillis() - start) + "ms");
                return view;
            }
        };
        // Resets page views on selection, refreshes the title, and blocks touch while the pager
        // settles.
        verticalViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int currentPosition) {
                Log.d("jdoe", "onPageSelected:position:" + currentPosition + ", lastPosition:" + lastPosition);
                // Resets the page being left; the view is found by its position tag, and a page no
                // longer attached gives null and is skipped.
                if (lastPosition != currentPosition) {
                    String tagByPosition = GSStrategyLightPageView.getTagByPosition(lastPosition);
                    View view = verticalViewPager.findViewWithTag(tagByPosition);
                    if (view != null && view instanceof GSStrategyLightPageView) {
                        ((GSStrategyLightPageView) view).reset();
                        Log.w("jdoe", "lightPageView.reset:lastPosition:" + lastPosition);
                    }
                }

                // Updates twoLevelPageId and twoLevelPageTitle before anything else reads them.
                refreshTitle(currentPosition);

                // The newly shown page is reset as well, so it always starts from its initial
                // state.
                View view = verticalViewPager.findViewWithTag(GSStrategyLightPageView.getTagByPosition(currentPosition));
                if (view != null && view instanceof GSStrategyLightPageView) {
                    ((GSStrategyLightPageView) view).reset();
                    Log.w("jdoe", "lightPageView.reset:currentPosition:" + currentPosition);
                }

                // Stored after both resets so the next selection knows which page to reset.
                lastPosition = currentPosition;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Touch is off only while settling after a fling or a setCurrentItem jump, and
                // back on in the idle and dragging states.
                boolean enable = state != ViewPager.SCROLL_STATE_SETTLING;
                Log.d("jdoe", "onPageScrollStateChanged:state:" + state + " , enable:" + enable);
                verticalViewPager.setEnableTouch(enable);
            }
        });

        // Requests the smallest offscreen page limit so few page views stay alive at once.
        verticalViewPager.setOffscreenPageLimit(0);
        verticalViewPager.setCustomDuration(VIEW_PAGER_ANIMATION_DURATION);
        verticalViewPager.setAdapter(pagerAdapter);

        Log.e("jdoe", "initViewPager:" + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * With no adapter both title lines are cleared; otherwise position -1, the value initPosition
     * has before a book loads, is shown as the first page.
     */
    private void refreshTitle(int currentPosition) {
        if (pagerAdapter == null) {
            titleTV.setText(null);
            titleSubTV.setText(null);
        } else {
            if (currentPosition == -1) {
                currentPosition = 0;
            }
            // A position past the adapter's data gives a null page and only the main title is
            // cleared.
            TwoLevelPage twoLevelPage = pagerAdapter.getItem(currentPosition);
            if (twoLevelPage != null) {
                twoLevelPageTitle = twoLevelPage.title;
                twoLevelPageId = twoLevelPage.id;
                if (strategyBook != null) {
                    // The main title is the name of the first-level category that owns the shown
                    // page.
                    OneLevelCategory oneLevelCategory = strategyBook.getOneLevelCategoryByTwoLevelPageId(twoLevelPage.id);
                    titleTV.setText(oneLevelCategory.catalog_name);
                } else {
                    titleTV.setText(null);
                }

                if (catalogueView != null) {
                    catalogueView.setItemCheckedByTwoLevelPageId(twoLevelPage.id);
                }
            } else {
                titleTV.setText(null);
            }
            // The counter is one-based: position 4 in an adapter of 12 pages shows 5/12.
            titleSubTV.setText(String.format(Locale.getDefault(), "%d/%d", currentPosition + 1, pagerAdapter.getCount()));
            //埋点统计，翻动页面时执行
            Map<String, Object> data = new HashMap<String, Object>();
            // A browse trace event is sent on every call, including the one from refreshViewPager,
            // with the id left by the page lookup above.
            data.put("districtid", districtId);
            data.put("twoLevelId", twoLevelPageId);
            data.put("actiontype", "browse");
            TraceUtil.TraceLog("100088", data);

            Log.w("rsmith", "TraceLog:100088:" + twoLevelPageTitle);
        }
    }

    /**
     * Opens the drawer once when the launch asked for the menu, then clears the flag so later
     * loads do not reopen it.
     */
    public void initShowMenu() {
        if (drawerLayout != null && showMenu == 1) {
            drawerLayout.openDrawer(Gravity.LEFT);
            showMenu = 0;
        }
    }

    /**
     * Shows the loading view at once and posts the rest to the handler, so it runs on a later pass
     * of the same thread.
     */
    private void refreshCatalogueView() {
        frameLayout4Loading.showLoadingView();
        weakHandler.post(new Runnable() {
            @Override
            public void run() {
                final long start = System.currentTimeMillis();
                // A downloaded book is parsed from local content first; a null parse keeps any
                // book already held.
                if (isStrategyAlreadyDownload()) {
                    StrategyBook strategyBook = StrategyBook.parse(Retroload.getInstance().getBookStringByContent(String.valueOf(districtId)));
                    Log.e("jdoe", "parse local strategy book:" + (System.currentTimeMillis() - start) + "ms");
                    if (strategyBook != null) {
                        GSStrategyLightFragment.this.strategyBook = strategyBook;
                    }
                }
                // With a book the catalogue is filled from it directly; without one the catalogue
                // loads its own data. Both paths report back through onLoadListener.
                if (GSStrategyLightFragment.this.strategyBook != null) {
                    catalogueView.refreshWithData(activity, districtId, GSStrategyLightFragment.this.strategyBook, onLoadListener);
                } else {
                    catalogueView.refreshWithData(activity, districtId, onLoadListener);
                }
                Log.e("jdoe", "refreshCatalogueView:" + (System.currentTimeMillis() - start) + "ms");
            }
        });

    }

    /**
     * On the first load the pager opens at the requested page id; on later reloads it keeps the
     * page that is showing. For example, if the requested page sits at index 7, the first call
     * sets 7, and a reload after a download returns whatever item is current.
     */
    private void refreshViewPager() {
        final long start = System.currentTimeMillis();
        if (strategyBook != null) {
            if (initPosition == -1) {
                initPosition = strategyBook.getPagePositionTwoLevelPageId(twoLevelPageId);
            } else {
                initPosition = verticalViewPager.getCurrentItem();
            }
            // lastPosition is aligned with the jump so the next onPageSelected resets the right
            // page.
            lastPosition = initPosition;
            pagerAdapter.notifyDataSetChanged(strategyBook.getTwoLevelPages());
            verticalViewPager.setCurrentItem(initPosition);
            if (catalogueView != null) {
                catalogueView.setItemCheckedByTwoLevelPageId(twoLevelPageId);
            }
        } else {
            // A null book empties the pager; initPosition may still be -1, which refreshTitle
            // shows as the first page.
            pagerAdapter.notifyDataSetChanged(null);
        }
        refreshTitle(initPosition);
        Log.e("jdoe", "refreshViewPager:" + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Exactly one of the share button and the spacer is visible; the spacer is made INVISIBLE
     * rather than GONE when share shows, so it keeps its space in the title bar.
     */
    private void refreshShareButtonVisible() {
        final long start = System.currentTimeMillis();
        if (strategyBook != null && strategyBook.getCategoryList() != null && strategyBook.getCategoryList().size() > 0) {
            shareIV.setVisibility(View.VISIBLE);
            spaceView.setVisibility(View.INVISIBLE);
        } else {
            shareIV.setVisibility(View.GONE);
            spaceView.setVisibility(View.VISIBLE);
        }
        Log.e("jdoe", "refreshShareButtonVisible:" + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Maps the stored status to the bar: 0 can download, 1 hides it, 2 can pause, 3 can resume at
     * the saved progress; any other value leaves the bar unchanged and a null status hides it.
     */
    private void refreshDownloadView() {
        final long start = System.currentTimeMillis();
        Retroload.BookStatus bookStatus = Retroload.getInstance().traceBookStatus(String.valueOf(districtId));
        if (bookStatus != null) {
            switch (bookStatus.status) {
                case 0:
                    downloadView.show(GSStrategyLightDownloadView.STATUS_CAN_BE_DOWNLOAD);
                    break;
                case 1:
                    downloadView.hide();
                    break;
                case 2:
                    downloadView.show(GSStrategyLightDownloadView.STATUS_CAN_BE_PAUSE);
                    break;
                case 3:
                    downloadView.show(GSStrategyLightDownloadView.STATUS_CAN_BE_RESUME);
                    downloadView.setMax(bookStatus.total);
                    downloadView.updateProgress(bookStatus.current);
                    break;
            }
        } else {
            downloadView.hide();
        }
        // Of the replies, only a changed hash changes the view.
        Worker.retrieveBookInfo(String.valueOf(districtId), new BookStatusCallback() {
            @Override
            public void brandNewBook(String bookId, String title, String author, String cover, String versionName, String hash, String chapter, int version, String MD5, boolean isDownload) {

            }

            @Override
            public void hashChanged(String bookId, String title, String author, String cover, String versionName, String hash, String chapter, int version, String MD5, boolean isDownload) {
                downloadView.show(GSStrategyLightDownloadView.STATUS_CAN_BE_UPDATE);
            }

            @Override
            public void hashNotChanged(String bookId, String title, String author, String cover, String versionName, String hash, String chapter, int version, String MD5, boolean isDownload) {

            }

            @Override
            public void accessFail(String msg) {

            }
        });
        // The listener is set after the state is chosen, so the buttons act on this district's
        // book id.
        downloadView.setOnBehaviorListener(onBehaviorListener);
        Log.e("jdoe", "refreshDownloadView:" + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Asks the util whether this district's book exists locally; the answer decides between local
     * parsing and remote loading.
     */
    private boolean isStrategyAlreadyDownload() {
        return GSStrategyLightUtil.isStrategyAlreadyDownload(districtId);
    }

    /**
     * Only events whose book id equals this district id as a string count; others are dropped. The
     * work is posted to the handler, since EventBus by default delivers on the thread that posted
     * the event.
     */
    @Subscribe
    public void onEvent(final ProgressEvent event) {
        if (event != null) {
            if (downloadView != null) {
                if (TextUtils.equals(event.bookId, String.valueOf(districtId))) {
                    weakHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            switch (event.status) {
                                // Progress sets the maximum before the current value, so the bar
                                // scales against the event's total.
                                case ProgressEvent.PROGRESS:
                                    if (downloadView != null) {
                                        downloadView.setMax(event.total);
                                        downloadView.updateProgress(event.current);
                                    }
                                    break;
                                // After a finished download the catalogue reloads so the book is
                                // parsed from the local copy.
                                case ProgressEvent.DONE:
                                    if (downloadView != null) {
                                        downloadView.processDownloadSuccess(weakHandler);
                                    }
                                    refreshCatalogueView();
                                    break;
                                // A pause and both failure kinds all offer resume, keeping the
                                // partial download.
                                case ProgressEvent.PAUSED:
                                case ProgressEvent.FAILED_START:
                                case ProgressEvent.FAILED:
                                    if (downloadView != null) {
                                        downloadView.show(GSStrategyLightDownloadView.STATUS_CAN_BE_RESUME);
                                    }
                                    break;
                                // A cancel goes back to offering a fresh download.
                                case ProgressEvent.CANCELLED:
                                    if (downloadView != null) {
                                        downloadView.show(GSStrategyLightDownloadView.STATUS_CAN_BE_DOWNLOAD);
                                    }
                                    break;
                            }
                        }
                    });
                }
            }
        }
    }


    /**
     * Clears the rich-text schemes with null and stops receiving download events.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        GSRichTextView.removeSupportedSchemes(null);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Collects read and write storage permissions that are not yet held. If any are missing the
     * dispatcher asks for them and the load waits for onRequestPermissionsResult; if none are
     * missing the catalogue loads at once.
     */
    public void checkStoragePermission() {
        List<String> notGranPermission = new ArrayList<>();
        if (!PermissionUtils.hasSelfPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            notGranPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!PermissionUtils.hasSelfPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            notGranPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (notGranPermission.size() > 0) {
            PermissionsDispatcher.checkPermissionsByFragment(GSStrategyLightFragment.this, REQUEST_CODE_ASK_MISS_PERMISSIONS, this,
                    notGranPermission.toArray(new String[notGranPermission.size()]));
        } else {
            refreshCatalogueView();
        }
    }

    /**
     * The dispatcher callbacks for error, granted and denied do nothing; the load or exit is
     * decided in onRequestPermissionsResult.
     */
    @Override
    public void onPermissionsError(int requestCode, int[] grantResults, String errorDesc, String... permissions) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, int[] grantResults, String... permission) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, int[] grantResults, String... permission) {
    }

    /**
     * When a rationale would be shown, the same permissions are requested again straight away with
     * the same request code.
     */
    @Override
    public void onShowRequestPermissionRationale(int requestCode, boolean denyAsked, String... permission) {
        if (permission != null && permission.length > 0) {
            PermissionsDispatcher.requestPermissionsByFragment(this, requestCode, permission);
        }
    }

    /**
     * Only read and write storage entries are checked; any other permission in the result is
     * ignored. An empty result array skips both the load and the exit.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissions.length > 0) {
            boolean granted = true;
            for (int i = 0; i < permissions.length; i++) {
                if ((Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i]) || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]))
                        && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            // Storage granted: load the catalogue; otherwise tell the user and close the page
            if (granted) {
                refreshCatalogueView();
            } else {
                Toast.makeText(getActivity(), "SD卡读写权限未开启!", Toast.LENGTH_SHORT).show();
                finishCurrentActivity();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
