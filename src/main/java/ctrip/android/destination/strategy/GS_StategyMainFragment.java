/*
 * Runs the pocket guide screen: a left column of category tabs, with a local downloaded tab first,
 * and a right list of guide books for the selected tab, or, in list mode, the books of one
 * district or a set of districts. Once read and write storage are granted, checkStoragePermissions
 * or onRequestPermissionsResult calls the presenter's initUIView. init builds the tabs and picks a
 * starting category. loadStrategyDataByCategoryId then runs in two passes: a switch query that
 * binds the download service, then the book fetch. The fetch merges the books with the local
 * download records in mTaskModelMap. EventBus events update each row's progress and status, and a
 * long press on a downloaded book deletes it.
 */
package ctrip.android.destination.strategy;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import ctrip.android.basebusiness.permission.PermissionListener;
import ctrip.android.basebusiness.permission.PermissionUtils;
import ctrip.android.basebusiness.permission.PermissionsDispatcher;
import ctrip.android.basebusiness.sotp.models.ResponseModel;
import ctrip.android.basebusiness.ui.svg.SVGImageView;
import ctrip.android.basebusiness.utils.CommonUtil;
import ctrip.android.destination.business.districtEx.CyWikiCategoryListSearchResponse;
import ctrip.android.destination.business.districtEx.CyWikiListSearchResponse;
import ctrip.android.destination.business.districtEx.DistrictSwitchQueryResponse;
import ctrip.android.destination.business.districtEx.GetCyWikisByParentDistrictIdResponse;
import ctrip.android.destination.business.districtEx.model.BaseInt10Model;
import ctrip.android.destination.business.districtEx.model.CywikiCategoryModelModel;
import ctrip.android.destination.business.soa.GsHttpCallBack;
import ctrip.android.destination.business.soa.GsSoaManager;
import ctrip.android.destination.business.soa.bean.CyWikiDataBean;
import ctrip.android.destination.business.soa.response.CyWikiInfoByDistrictIdResponse;
import ctrip.android.destination.sender.destination.core.DataEvent;
import ctrip.android.destination.sender.destination.help.PreferencesHelper;
import ctrip.android.destination.sender.destination.inter.ModuleManager;
import ctrip.android.destination.strategy.download.GSPicDownLoadService;
import ctrip.android.destination.strategy.download.GSStrategyModel;
import ctrip.android.destination.strategy.light.GSStrategyLightFragment;
import ctrip.android.destination.strategy.model.StrategyAreaModel;
import ctrip.android.destination.strategy.newdownload.ProgressEvent;
import ctrip.android.destination.strategy.newdownload.Retroload;
import ctrip.android.destination.strategy.presenter.IStrategyMainPresenterCompl;
import ctrip.android.destination.strategy.util.GSJsonFileDownloadUtil;
import ctrip.android.destination.strategy.util.GSNetworkChangedReceiver;
import ctrip.android.destination.strategy.util.GSStrategyDatParser;
import ctrip.android.destination.strategy.util.GSStrategyUtil;
import ctrip.android.destination.strategy.util.GSStrategyserviceConnUtil;
import ctrip.android.destination.strategy.view.IStrategyMainView;
import ctrip.android.destination.view.base.GSBaseFragment;
import ctrip.android.destination.view.common.GSGenericFragmentActivity;
import ctrip.android.destination.view.support.Checker;
import ctrip.android.destination.view.util.DialogUtil;
import ctrip.android.destination.view.util.GSNetworkStateChecker;
import ctrip.android.destination.view.util.TraceUtil;
import ctrip.android.destination.view.widget.FrameLayout4Loading;
import ctrip.android.destination.view.widget.PinnedSectionAndRefreshListView;
import ctrip.android.destination.view.widget.dialog.GSDialogProgress;
import ctrip.android.http.BaseHTTPRequest;
import ctrip.base.component.CtripBaseApplication;
import ctrip.business.util.CheckDoubleClick;
import ctrip.foundation.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as its own listener: item clicks open a book, long clicks delete a downloaded one, the
 * permission callbacks come from PermissionsDispatcher, and the view interface lets the presenter
 * reach init.
 */
public class GS_StategyMainFragment extends GSBaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, PermissionListener, IStrategyMainView {

    /**
     * Preference key for the first-visit hint dialog; either dialog button stores true, after
     * which neither init branch shows the dialog again.
     */
    public static final String HINT_SHOWED = "HINT_SHOWED";
    /**
     * Host activity, stored in onAttach; the dialogs, adapters, the service connection and the
     * network receiver all use it.
     */
    Activity activity;
    SVGImageView left_btn;
    ListView areaListView;
    PinnedSectionAndRefreshListView bookListView;
    GSStrategyBooksAdapter bookAdapter;
    AreaAdapter areaAdapter;
    /**
     * Backing list of AreaAdapter, which reads it directly, so every change here needs
     * notifyDataSetChanged on the area adapter to show.
     */
    ArrayList<StrategyAreaModel> areaList = new ArrayList<>();
    public static String TAG = "GS_StategyMainFragment";
    /**
     * Local download records, replaced from GSStrategyUtil on every second-pass load;
     * showDownLoadData shows these same instances in reverse order.
     */
    ArrayList<GSStrategyModel> downloadTaskList = new ArrayList<>();
    // 将list转换成为map，方便快速查找下载中的任务
    ConcurrentHashMap<Long, GSStrategyModel> mTaskModelMap =
            new ConcurrentHashMap<>();
    /**
     * Id of the selected tab, HAS_DOWNLOAD_CATEGORY_ID for the downloaded tab; the category
     * callbacks compare against it to drop late responses, and the retry buttons reload it.
     */
    int globalCategoryId = 0;
    /**
     * Id for the local downloaded tab; it is never sent as a category id, since the downloaded
     * branch reads local records instead.
     */
    private static final int HAS_DOWNLOAD_CATEGORY_ID = -1;

    private static final boolean NEED_TO_CHECK = true;
    private static final boolean NO_NEED_TO_CHECK = false;

    /**
     * Passed with pageCount to the category book request; a tab switch sets it back to 1, and
     * nothing here increments it.
     */
    int pageIndex = 1;
    int pageCount = 10000;

    /**
     * booksLayoutLoading covers only the book list with loading, empty and error views;
     * mainLoading covers the screen while the categories load.
     */
    FrameLayout4Loading booksLayoutLoading;
    FrameLayout4Loading mainLoading;
    /**
     * Read from the arguments in onCreate; true in the district modes, which hide the tabs and the
     * search button and fetch books by district instead of by category.
     */
    private boolean isListStrategy;
    private String districtName;
    private int districtId;

    /**
     * Created in onCreateView before checkStoragePermissions runs, since that method may call
     * initUIView at once.
     */
    private IStrategyMainPresenterCompl mainPresenter;
    PreferencesHelper preferenceshelper;
    /**
     * Holds the categories of the latest server response; each request in init gives it a new list
     * before filling it.
     */
    List<StrategyAreaModel> listTemp;
    /**
     * Replaced with whatever KEY_LIST holds, which is null when the key is absent; every use
     * checks for null first.
     */
    private ArrayList<BaseInt10Model> districtIdsList = new ArrayList<>();
    private GSStrategyDatParser dataParser = new GSStrategyDatParser();

    /**
     * Request code handed to PermissionsDispatcher; onRequestPermissionsResult does not compare
     * it.
     */
    private static final int REQUEST_CODE_ASK_MISS_PERMISSIONS = 0x00000029;

    /**
     * Opens home mode, with category tabs and search.
     */
    public static void go(Activity source) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isListStrategy", false);
        GSGenericFragmentActivity.start(source, GS_StategyMainFragment.class, bundle);
    }

    /**
     * Opens list mode for a single district; the title uses districtName and the book request
     * sends this district id.
     */
    public static void go(Activity source, int district, String districtName) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isListStrategy", true);
        bundle.putInt("KEY_DISTRICT_ID", district);
        bundle.putString("KEY_NAME", districtName);
        GSGenericFragmentActivity.start(source, GS_StategyMainFragment.class, bundle);
    }

    /**
     * Opens list mode with a district list; when it is non-empty, findUIView blanks the name and
     * the book request sends district id 0 with the list.
     */
    public static void go(Activity source, int district, String districtName, ArrayList<BaseInt10Model> districtList) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isListStrategy", true);
        bundle.putInt("KEY_DISTRICT_ID", district);
        bundle.putString("KEY_NAME", districtName);
        bundle.putSerializable("KEY_LIST", districtList);
        GSGenericFragmentActivity.start(source, GS_StategyMainFragment.class, bundle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate and onCreateView, so activity is set before findUIView,
        // init or any callback uses it.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribes to NetworkEvent and ProgressEvent; onDestroy unregisters, so events reach
        // this fragment only between those two calls.
        EventBus.getDefault().register(this);
        Bundle bundle = getArguments();
        if (null != bundle) {
            isListStrategy = bundle.getBoolean("isListStrategy");

            if (isListStrategy) {
                districtName = bundle.getString("KEY_NAME");
                districtId = bundle.getInt("KEY_DISTRICT_ID");
                districtIdsList = (ArrayList<BaseInt10Model>) bundle.getSerializable("KEY_LIST");
            }
        }
        // Picks the tracking page code by mode: district list mode or home.
        if(isListStrategy) {
            PageCode = "pocketguide_destination_list";
        } else {
            PageCode = "pocketguide_home";
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume()方法被调用了");
        // Set to 1 here and to 0 in onStop, so the stored flag is 1 while this page is between
        // onResume and onStop.
        PreferencesHelper.getInstance(CtripBaseApplication.getInstance().getApplicationContext()).putInt("isStrategyMainPage", 1);
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop()方法被调用了");
        PreferencesHelper.getInstance(CtripBaseApplication.getInstance().getApplicationContext()).putInt("isStrategyMainPage", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, as onCreateView requires; the fragment host
        // attaches the returned view.
        View view = inflater.inflate(R.layout.gs_strategy_mainlayout, container, false);
        findUIView(view);
        // The presenter gets this fragment twice, as a fragment and as the IStrategyMainView it
        // drives.
        mainPresenter = new IStrategyMainPresenterCompl(this, this);
        preferenceshelper = PreferencesHelper.getInstance(activity);
        // 检查用户是否有SD卡读写权限
        checkStoragePermissions();
        return view;
    }

    /**
     * Binds views and listeners; onCreate has already read isListStrategy and districtIdsList,
     * which decide the title and which buttons show.
     */
    void findUIView(View view) {

        TextView title = (TextView) view.findViewById(R.id.title);
        left_btn = (SVGImageView) view.findViewById(R.id.left_btn);
        SVGImageView mBtnSearch = (SVGImageView) view.findViewById(R.id.mBtnSearch);
        areaListView = (ListView) view.findViewById(R.id.arealist);
        bookListView = (PinnedSectionAndRefreshListView) view.findViewById(R.id.booksList);

        bookListView.setPinnedSectionListItemHeight(35);
        booksLayoutLoading = (FrameLayout4Loading) view.findViewById(R.id.bookslayout);
        mainLoading = (FrameLayout4Loading) view.findViewById(R.id.mainloading);


        bookListView.setLoadFailText("加载失败...");
        bookListView.setPromptText("没有更多结果了");
        bookListView.setLoadingText("加载中...");
        bookListView.setFooterViewBackground(R.color.white);
        bookListView.setOnItemClickListener(this);

        // In list mode with several districts the name is cleared, so the title shows only the
        // suffix; the tab column and search are hidden because books come by district, not by
        // category.
        if (isListStrategy) {
            if (null != districtIdsList && districtIdsList.size() > 0) {
                districtName = "";
            }
            title.setText(districtName + "口袋攻略");
            areaListView.setVisibility(View.GONE);
            mBtnSearch.setVisibility(View.GONE);
        } else {
            mBtnSearch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Fast repeated taps are ignored, so one tap opens one search page.
                    if (!CheckDoubleClick.isFastDoubleClick()) {
                        TraceUtil.write("c_search");
                        GS_StrategySearchFragment.goTo(getActivity());
                    }
                }
            });
        }
        left_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The trace is skipped when Checker.needBreak is true, but the back key is sent to
                // the activity either way.
                if (!Checker.needBreak(activity)) TraceUtil.write("c_back");
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });
    }

    /**
     * binder and connUtil are null until the service connection callback of a needToCheck pass
     * fires; adapters built before that receive nulls through injectData.
     */
    GSPicDownLoadService.DownloadBinder binder;
    GSStrategyserviceConnUtil connUtil;
    //是否允许下载攻略
    boolean ifAllowWikiDownload;

    @Override
    public void init() {

        // Entry 0 is always this local downloaded tab; every server category is appended after it.
        // A retry runs init again, so the tabs of the last run are dropped first.
        areaList.clear();
        StrategyAreaModel downloadedArea = new StrategyAreaModel();
        downloadedArea.setName("已下载");
        downloadedArea.setId(HAS_DOWNLOAD_CATEGORY_ID);
        downloadedArea.setTotal(10);
        areaList.add(0, downloadedArea);

        // Online the first server category, index 1, starts highlighted; offline the downloaded
        // tab does; getCategoryId may still replace this adapter with one selecting index 0.
        if (GSNetworkStateChecker.checkNetworkState()) {
            areaAdapter = new AreaAdapter(1);
        } else {
            areaAdapter = new AreaAdapter(0);
        }
        areaListView.setAdapter(areaAdapter);
        // An empty stored value means no usable cache, so this branch blocks the screen until the
        // server answers.
        if (preferenceshelper.getString("WIKI_AREA").isEmpty()) {
            mainLoading.showLoadingView();
            listTemp = new ArrayList<>();
            ModuleManager.getCyWiki().getCyWikiCategoryListSearch(new DataEvent<CyWikiCategoryListSearchResponse>() {
                @Override
                public void onSuccess(CyWikiCategoryListSearchResponse resopnse) {
                    // Each server category becomes a tab model with its name, id and total count,
                    // in server order.
                    for (CywikiCategoryModelModel category : resopnse.categoryList) {
                        StrategyAreaModel m = new StrategyAreaModel();
                        m.setName(category.categoryName);
                        m.setId(category.categoryId);
                        m.setTotal(category.totalCount);
                        listTemp.add(m);
                    }
                    Map<String, Object> params = new HashMap<>();
                    // An empty result is written as an empty string, so the next launch asks the
                    // server again instead of taking the cached branch.
                    preferenceshelper.putString("WIKI_AREA", listTemp.size() > 0 ? JSON.toJSONString(listTemp) : "");
                    mainLoading.hideLoadingView();
                    /** 首次进入攻略tab 展示攻略提示语对话框 */
                    if(getActivity() != null && !getActivity().isFinishing() && !preferenceshelper.getBoolean(HINT_SHOWED, false)) {
                        DialogUtil.createStrategyHintDialog(getActivity(), new DialogUtil.TwoButtonListener() {
                            @Override
                            public void onYes() {
                                preferenceshelper.putBoolean(HINT_SHOWED, true);
                            }

                            @Override
                            public void onCancel() {
                                preferenceshelper.putBoolean(HINT_SHOWED, true);
                            }
                        }).show();
                    }

                    // No categories at all: the full-screen exception view is shown and no book
                    // load starts.
                    if (listTemp.size() == 0) {
                        mainLoading.showExceptionView(1);
                    } else {
                        areaList.addAll(listTemp);
                        areaAdapter.notifyDataSetChanged();
                        // getCategoryId fixes the starting tab and sets globalCategoryId; true
                        // makes the load run the switch query and bind the download service first.
                        loadStrategyDataByCategoryId(getCategoryId(areaList), true);
                    }
                }

                @Override
                public void onFail(int errCode, ResponseModel status) {
                    // The exception view's refresh action, set in the permission code, shows
                    // loading again and calls initUIView.
                    mainLoading.showExceptionView(status);
                }
            });
        } else {

            String areaListStr = preferenceshelper.getString("WIKI_AREA");
            List<StrategyAreaModel> arrayTemp = new ArrayList<>();
            // A parse failure leaves arrayTemp as the empty list, which falls into the exception
            // view below.
            try {
                arrayTemp = JSON.parseArray(areaListStr, StrategyAreaModel.class);
            } catch (Exception e) {
            }
            if (arrayTemp.size() == 0) {
                mainLoading.showExceptionView(1);
                return;
            }
            // Cached tabs appear at once, before the background refresh returns.
            areaList.addAll(arrayTemp);
            areaAdapter.notifyDataSetChanged();

            listTemp = new ArrayList<>();
            // This refresh only rewrites the cache; areaList is left as parsed, so the screen
            // keeps the cached tabs until init runs again.
            ModuleManager.getCyWiki().getCyWikiCategoryListSearch(new DataEvent<CyWikiCategoryListSearchResponse>() {
                @Override
                public void onSuccess(CyWikiCategoryListSearchResponse resopnse) {
                    for (CywikiCategoryModelModel category : resopnse.categoryList) {
                        StrategyAreaModel m = new StrategyAreaModel();
                        m.setName(category.categoryName);
                        m.setId(category.categoryId);
                        m.setTotal(category.totalCount);
                        listTemp.add(m);
                    }
                    preferenceshelper.putString("WIKI_AREA", listTemp.size() > 0 ? JSON.toJSONString(listTemp) : "");
                }

                @Override
                public void onFail(int errCode, ResponseModel status) {
                    // A failed background refresh is only logged; the cached tabs stay.
                    LogUtil.d("tag", errCode + " 错误情况 " + status);
                }
            });
            /** 首次进入攻略tab 展示攻略提示语对话框 */
            if(!getActivity().isFinishing() && getActivity() != null && !preferenceshelper.getBoolean(HINT_SHOWED, false)) {
                DialogUtil.createStrategyHintDialog(getActivity(), new DialogUtil.TwoButtonListener() {
                    @Override
                    public void onYes() {
                        preferenceshelper.putBoolean(HINT_SHOWED, true);
                    }

                    @Override
                    public void onCancel() {
                        preferenceshelper.putBoolean(HINT_SHOWED, true);
                    }
                }).show();
            }
            // Loading is hidden before the book load, which puts up its own mask on
            // booksLayoutLoading; hasNewPocket is cleared in this cached branch.
            mainLoading.hideLoadingView();
            loadStrategyDataByCategoryId(getCategoryId(areaList), true);
            PreferencesHelper.getInstance(CtripBaseApplication.getInstance().getApplicationContext()).putInt("hasNewPocket", 0);
        }

        // Tab clicks: tapping the downloaded tab clears the hasNewPocket flag, other tabs log
        // their position and name, then the highlight moves and books reload if the id changed.
        areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AreaAdapter adapter = (AreaAdapter) areaListView.getAdapter();
                if (position == 0) {
                    TraceUtil.write("c_downloaded");
                    PreferencesHelper.getInstance(CtripBaseApplication.getInstance().getApplicationContext()).putInt("hasNewPocket", 0);
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("postion", position);
                    map.put("name", areaList.get(position).getName());
                    TraceUtil.write("c_tab", map);
                }
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                // Re-tapping the current tab only redraws; for example, with globalCategoryId 7,
                // tapping the tab whose id is 7 starts no request.
                if (globalCategoryId != areaList.get(position).getId()) {
                    globalCategoryId = areaList.get(position).getId();
                    pageIndex = 1;
                    // Clearing bookAdapter makes the empty and failure checks in the callbacks
                    // treat the list as empty, so they show the no-data or error view instead of
                    // stale rows.
                    bookAdapter = null;
                    loadStrategyDataByCategoryId(globalCategoryId, false);
                }
            }

        });
    }

    /**
     * @param needToCheck 是否需要进行itsm switch 的查询标志位
     */
    void loadStrategyDataByCategoryId(final int categoryId, boolean needToCheck) {
        // Entry of the loader. The downloaded tab in home mode gets no loading view because its
        // rows come from local records; every other load, and any load in list mode, shows one.
        if (HAS_DOWNLOAD_CATEGORY_ID != categoryId || isListStrategy) {
            booksLayoutLoading.setVisibility(View.VISIBLE);
            booksLayoutLoading.doShowDIYView(200, R.layout.gs_strategy_noload_layout, "游游努力加载中...", false,
                    FrameLayout4Loading.Emoji.GO);
        }
        // First pass: query the switch, then build a service connection whose callback stores the
        // binder and reruns this method with false; success and failure do the same, so books
        // still load when the query fails. Each first pass makes a new connection.
        if(needToCheck){
            ModuleManager.getCyWiki().switchQuery(new DataEvent<DistrictSwitchQueryResponse>() {
                @Override
                public void onSuccess(DistrictSwitchQueryResponse resopnse) {
                    // A null response leaves ifAllowWikiDownload as it was.
                    if(resopnse != null) {
                        if (resopnse.ifAllowWikiDownload) {
                            ifAllowWikiDownload = true;
                        }
                    }
                    connUtil = new GSStrategyserviceConnUtil(activity, new GSStrategyserviceConnUtil.DownServiceCallback() {

                        @Override
                        public void serviceCallback(GSJsonFileDownloadUtil util) {
                            binder = connUtil.getBinder();
                            loadStrategyDataByCategoryId(categoryId, false);
                        }
                    });
                }

                @Override
                public void onFail(int errCode, ResponseModel status) {
                    connUtil = new GSStrategyserviceConnUtil(activity, new GSStrategyserviceConnUtil.DownServiceCallback() {

                        @Override
                        public void serviceCallback(GSJsonFileDownloadUtil util) {
                            binder = connUtil.getBinder();
                            loadStrategyDataByCategoryId(categoryId, false);
                        }
                    });
                }
            });
        } else {
            // Second pass: the local records are reread and indexed by cyDestinationId so the
            // merge below can look up each server book.
            downloadTaskList = GSStrategyUtil.getLoadStrategyListV2();
            for (GSStrategyModel m : downloadTaskList) {
                mTaskModelMap.put(m.cyDestinationId, m);
            }
            if (isListStrategy) {
                // Several districts: id 0 is sent together with the list; a single district sends
                // its own id with the list, which may be null.
                if (null != districtIdsList && districtIdsList.size() > 0) {
                    districtId = 0;
                }
                ModuleManager.getCyWiki().getCyWikisByParentDistrictId(new DataEvent<GetCyWikisByParentDistrictIdResponse>() {
                    @Override
                    public void onSuccess(GetCyWikisByParentDistrictIdResponse resopnse) {
                        // Nothing for these districts: both masks are cleared and the no-guide
                        // message is shown in the book area.
                        if (resopnse.cyWikiDatasList.isEmpty()) {
                            mainLoading.hideAllMask();
                            booksLayoutLoading.doShowDIYView(100, R.layout.gs_strategy_noload_layout, "在当前目的地未发现口袋攻略书", false,
                                    FrameLayout4Loading.Emoji.NODATA);
                        } else {
                            // Merge: a server book found locally is marked downloaded and takes
                            // the local progress; if that was 100 but the hashes differ it needs
                            // an update and restarts at 0, e.g. local 100 with hash A and server
                            // hash B gives isNeedUpdate true and progress 0, while a matching hash
                            // keeps 100.
                            ArrayList<GSStrategyModel> list = dataParser.getParseListBooksData(resopnse.cyWikiDatasList);
                            for (GSStrategyModel m : list) {
                                if (mTaskModelMap.containsKey(m.cyDestinationId)) {
                                    m.hasAlreadyDownLoad = true;
                                    m.progress = mTaskModelMap.get(m.cyDestinationId).progress;
                                    if (m.progress == 100 && !m.JsonHash.equals(mTaskModelMap.get(m.cyDestinationId).JsonHash)) {
                                        m.isNeedUpdate = true;
                                        m.progress = 0;
                                    }
                                }
                            }
                            bookAdapter = new GSStrategyBooksAdapter(activity, list, false);
                            bookAdapter.injectView(bookListView);
                            // The adapter gets connUtil, binder and the allow flag as they are
                            // now; a later first pass builds a new adapter, which receives the new
                            // values.
                            bookAdapter.injectData(connUtil, binder, ifAllowWikiDownload);
                            addFooterView(bookListView);
                            bookListView.setAdapter(bookAdapter);
                            // Deletion by long press is only wired in showDownLoadData, so server
                            // lists switch it off.
                            bookListView.setOnItemLongClickListener(null);
                            booksLayoutLoading.hideAllMask();
                            bookListView.hideDefaultFooterView();
                        }
                    }

                    @Override
                    public void onFail(int errCode, ResponseModel status) {
                        booksLayoutLoading.hideAllMask();
                        // Retry reloads the selected id with true, so the switch query and service
                        // binding run again.
                        booksLayoutLoading.setRefreashClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadStrategyDataByCategoryId(globalCategoryId, true);
                            }
                        });
                        booksLayoutLoading.doShowDIYView(98, R.layout.gs_strategy_noload_layout, "网络不给力，请再试试吧", true, FrameLayout4Loading.Emoji.MU);
                    }
                }, districtIdsList, districtId, 1);
            } else {
                // Downloaded tab: local rows appear at once, then the server is asked for the
                // current hashes of those ids, and the list is rebuilt with update marks; if that
                // request fails the local list is shown unchanged.
                if (HAS_DOWNLOAD_CATEGORY_ID == categoryId) {
                    if (downloadTaskList.size() > 0) {
                        showDownLoadData();
                        ArrayList<Integer> ids = new ArrayList<>();
                        for (GSStrategyModel m : downloadTaskList) {
                            // Ids are narrowed from long to int for the request body.
                            ids.add((int) m.cyDestinationId);
                        }
                        Map<String, Object> map = new HashMap<>();
                        map.put("districtIds", ids);
                        GsSoaManager.sender("/cywikiinfobydistrictid", map, CyWikiInfoByDistrictIdResponse.class,
                                new GsHttpCallBack<CyWikiInfoByDistrictIdResponse>() {
                                    @Override
                                    public void success(CyWikiInfoByDistrictIdResponse response)
                                    {
                                        for (CyWikiDataBean bean : response.cyWikiDatas) {
                                            for (GSStrategyModel m : downloadTaskList) {
                                                // A completed book whose server hash differs gets
                                                // isNeedUpdate, progress -1 and the new hash, e.g.
                                                // local 100 with hash A and server hash B becomes
                                                // progress -1 with hash B.
                                                if (bean.cyDestId == m.cyDestinationId && !bean.jsonHash.equals(m.JsonHash) && m.progress == 100) {
                                                    m.isNeedUpdate = true;
                                                    m.progress = -1;
                                                    m.JsonHash = bean.jsonHash;
                                                }
                                            }
                                        }
                                        showDownLoadData();
                                    }

                                    @Override
                                    public void fail(BaseHTTPRequest baseHTTPRequest, Exception e)
                                    {
                                        showDownLoadData();
                                    }
                                });
                    } else {
                        // No local downloads: the adapter is removed so old rows vanish, and the
                        // empty message is shown.
                        bookListView.setAdapter(null);
                        booksLayoutLoading.doShowDIYView(100, R.layout.gs_strategy_noload_layout, "您当前暂无已下载攻略", false,
                                FrameLayout4Loading.Emoji.NODATA);
                    }
                } else {
                    // Category books. Page index and size are passed along; the response is
                    // dropped if the user switched tabs while it was in flight.
                    ModuleManager.getCyWiki().getCyWikiListSearchRequest(new DataEvent<CyWikiListSearchResponse>() {
                        @Override
                        public void onSuccess(CyWikiListSearchResponse resopnse) {

                            // Stale response: for example, a request for category 5 that returns
                            // after the user tapped category 8 is ignored, so it cannot overwrite
                            // category 8's list.
                            if (categoryId != globalCategoryId) {
                                return;
                            }
                            // Same merge as the district path: matching local records give
                            // downloaded state and progress, and a finished book with a changed
                            // hash restarts at 0 with an update mark.
                            if (resopnse.categoryList.size() > 0) {
                                ArrayList<GSStrategyModel> list = dataParser.getParseBooksData(resopnse.categoryList);
                                for (GSStrategyModel m : list) {
                                    if (mTaskModelMap.containsKey(m.cyDestinationId)) {
                                        m.hasAlreadyDownLoad = true;
                                        m.progress = mTaskModelMap.get(m.cyDestinationId).progress;
                                        if (m.progress == 100 && !m.JsonHash.equals(mTaskModelMap.get(m.cyDestinationId).JsonHash)) {
                                            m.isNeedUpdate = true;
                                            m.progress = 0;
                                        }
                                    }
                                }

                                bookAdapter = new GSStrategyBooksAdapter(activity, list, false);
                                bookAdapter.injectView(bookListView);
                                bookAdapter.injectData(connUtil, binder, ifAllowWikiDownload);
                                addFooterView(bookListView);
                                bookListView.setAdapter(bookAdapter);
                                bookListView.setOnItemLongClickListener(null);
                                booksLayoutLoading.hideAllMask();
                            } else {
                                booksLayoutLoading.hideAllMask();
                                // An empty page shows the no-guide message only when nothing is on
                                // screen.
                                if (bookAdapter == null || bookAdapter.getCount() == 0) {
                                    booksLayoutLoading.doShowDIYView(99, R.layout.gs_strategy_noload_layout, "您当前区域无攻略", false,
                                            FrameLayout4Loading.Emoji.NODATA);
                                }
                            }
                            // Marks the list as fully loaded and hides the default footer whether
                            // or not rows came back.
                            bookListView.onAllLoaded();
                            bookListView.hideDefaultFooterView();
                        }

                        @Override
                        public void onFail(int errCode, ResponseModel status) {
                            booksLayoutLoading.hideAllMask();
                            booksLayoutLoading.setRefreashClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    loadStrategyDataByCategoryId(globalCategoryId, true);
                                }
                            });
                            // Failure with rows already shown keeps them and resets the list's
                            // footer state; with nothing shown the error view offers a retry.
                            if (bookAdapter == null || bookAdapter.getCount() == 0) {
                                booksLayoutLoading.doShowDIYView(98, R.layout.gs_strategy_noload_layout, "网络不给力，请再试试吧", true, FrameLayout4Loading.Emoji.MU);
                            } else {
                                bookListView.resetAll();
                                bookListView.onLoadMoreComplete();
                                bookListView.hideDefaultFooterView();
                            }
                        }
                    }, categoryId, pageIndex, pageCount);
                }
            }
        }
    }

    /**
     * Builds the downloaded-tab list from downloadTaskList in reverse order and enables long-press
     * deletion. The copy holds the same model instances, so refreshHasDownloadTab can remove one
     * model from both lists with the same remove call.
     */
    private void showDownLoadData() {
        PreferencesHelper.getInstance(CtripBaseApplication.getInstance().getApplicationContext()).putInt("hasNewPocket", 0);
        ArrayList<GSStrategyModel> list = new ArrayList<>();
        for (GSStrategyModel model : downloadTaskList) {
            list.add(model);
        }
        Collections.reverse(list);

        // The third argument true builds the adapter for the downloaded tab; the server lists pass
        // false.
        bookAdapter = new GSStrategyBooksAdapter(activity, list, true);
        bookAdapter.injectView(bookListView);
        bookAdapter.injectData(connUtil, binder, ifAllowWikiDownload);
        addFooterView(bookListView);
        bookListView.setAdapter(bookAdapter);
        bookListView.setOnItemLongClickListener(this);
        booksLayoutLoading.hideAllMask();
        bookListView.onAllLoaded();
        bookListView.hideDefaultFooterView();
    }

    /**
     * Adds the custom footer only while the list holds exactly one footer, so each rebind does not
     * stack another; nothing is added once the fragment has no activity.
     */
    private void addFooterView(PinnedSectionAndRefreshListView listView) {
        if(1 == listView.getFooterViewsCount() && null != getActivity()) {
            listView.addFooterView(LayoutInflater.from(getActivity()).inflate(R.layout.gs_strategy_mainlayout_list_footer_view,
                    null));
        }
    }

    /**
     * Picks the starting tab and stores it in globalCategoryId. For example, with tabs
     * [downloaded, A id 3, B id 9], online and with no local books, it returns 3; with any local
     * book or no network it returns -1 and swaps in an adapter that highlights the downloaded tab.
     */
    private int getCategoryId(ArrayList<StrategyAreaModel> areaList) {
        if (areaList.size() <= 1) {
            globalCategoryId = HAS_DOWNLOAD_CATEGORY_ID;
        } else {
            globalCategoryId = areaList.get(1).getId();
        }
        // Adapter count is areaList's size, so 1 means only the downloaded tab exists.
        if (areaListView.getAdapter().getCount() == 1) {
            areaListView.setAdapter(new AreaAdapter(0));
            globalCategoryId = HAS_DOWNLOAD_CATEGORY_ID;
        }

        // 有已下载攻略或无网络时，默认选中“已下载”
        if (GSStrategyUtil.getLoadStrategyListV2().size() > 0 || !GSNetworkStateChecker.checkNetworkState()) {
            areaListView.setAdapter(new AreaAdapter(0));
            globalCategoryId = HAS_DOWNLOAD_CATEGORY_ID;
        }
        return globalCategoryId;
    }

    /**
     * Opens the book reader for a book row by its destination id; section title rows do nothing,
     * and a row with an empty JsonUrl shows a toast instead.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View verticalView, int index, long id) {

        GSStrategyModel model = (GSStrategyModel) parent.getItemAtPosition(index);
        if (model.viewType != GSStrategyBooksAdapter.TITLE_TYPE) {
            if (model.JsonUrl.isEmpty()) {
                CommonUtil.showToast("攻略下载数据文件出错，请稍后再尝试下载吧");
            } else {
                // Rapid repeat taps are ignored, so one tap opens one reader.
                if (!CheckDoubleClick.isFastDoubleClick()) {
                    TraceUtil.write("c_pocketguide");
                    GSStrategyLightFragment.goTo(activity, (int) model.cyDestinationId);
                }
            }
        }
    }

    /**
     * Asks for confirmation, then after 500 ms cancels the book's download, removes it from the
     * lists at once, and 600 ms after the cancel deletes its files and dismisses the progress
     * dialog. Returning true consumes the long press, so no item click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        final GSStrategyModel model = (GSStrategyModel) adapterView.getItemAtPosition(position);

        DialogUtil
                .createTwoButtonDialog(activity, "确定要删除这本攻略吗？", "确定", "取消", false, new DialogUtil.TwoButtonListener() {
                    public void onYes() {
                        progress = new GSDialogProgress(activity, "正在删除攻略", false);
                        progress.mDialog.show();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TraceUtil.write("c_delete");
                                Retroload.getInstance().cancelDownload(String.valueOf(model.cyDestinationId));

                                // Created on the main thread inside the first runnable, so this
                                // Handler also posts to the main looper.
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        Retroload.getInstance().deleteBook(String.valueOf(model.cyDestinationId));
                                        progress.mDialog.dismiss();
                                    }
                                }, 600);


                                // Runs right after scheduling the file deletion, so the row
                                // disappears before the files are removed.
                                refreshHasDownloadTab(model);
                            }
                        }, 500);
                    }

                    public void onCancel() {

                    }
                }).show();
        return true;
    }

    /**
     * Progress dialog shared by the delete flow's two delayed steps; each confirmed deletion
     * replaces it.
     */
    GSDialogProgress progress;

    /**
     * Removes this book's entry from guide.json under the guide root path.
     */
    private void deleteStrategyJsonFile(GSStrategyModel m) {
        GSStrategyUtil.removeModelFromJsonFile(GSStrategyUtil.getGuideRootPath(), "guide.json", m);
    }

    /**
     * Deletes the book's cached pictures and then its folder, which is named by its destination id
     * under the guide root.
     */
    private void deleteStrategyPictureFilesAndFolder(GSStrategyModel m) {
        GSStrategyUtil.deletePicFileFromCache(m.JsonUrl, m.cyDestinationId + "");
        GSStrategyUtil.delFolder(GSStrategyUtil.getGuideRootPath() + m.cyDestinationId);
    }

    /**
     * Drops a deleted book from the local list, the lookup map and the shown adapter, and from the
     * download service's task list when a binder exists; the empty message appears once no
     * downloads remain.
     */
    private void refreshHasDownloadTab(GSStrategyModel m) {

        bookListView.invalidate();

        downloadTaskList.remove(m);
        mTaskModelMap.remove(m.cyDestinationId);
        m.hasAlreadyDownLoad = false;

        if (bookAdapter != null) {
            // Removal matches by object, which works because showDownLoadData puts the same
            // instances in the adapter's list.
            bookAdapter.wikiList.remove(m);
            bookAdapter.notifyDataSetChanged();
        }

        if (binder != null) {
            GSJsonFileDownloadUtil util = new GSJsonFileDownloadUtil(binder, activity);
            util.removeTaskById(m.cyDestinationId);
        }

        // Only the download count is checked, so this message shows even while a server category
        // is displayed.
        if (downloadTaskList.size() == 0) {
            booksLayoutLoading.doShowDIYView(99, R.layout.gs_strategy_noload_layout, "您当前暂无已下载攻略", false,
                    FrameLayout4Loading.Emoji.NODATA);
        }


    }

    /**
     * Tab column adapter over areaList. selectedPosition drives only the highlight;
     * globalCategoryId and the hasNewPocket preference decide the red point.
     */
    private class AreaAdapter extends BaseAdapter {

        int selectedPosition = 0;

        /**
         * Starting highlight: init passes 1 online and 0 offline.
         */
        public AreaAdapter(int pos) {
            selectedPosition = pos;
        }

        public void setSelectedPosition(int pos) {
            selectedPosition = pos;
        }

        @Override
        public int getCount() {
            return areaList.size();
        }

        @Override
        public Object getItem(int position) {
            return areaList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; tab ids are read from the models instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getAreaItemView(position, convertView, parent, areaList);
        }


        public class ViewHolder {
            public TextView areaText;
            public ImageView redMarkIv;
        }

        private ViewHolder initViewHolder(ViewHolder holder, View view) {
            holder.areaText = (TextView) view.findViewById(R.id.area_item);
            holder.redMarkIv = (ImageView) view.findViewById(R.id.red_mark_iv);
            return holder;
        }

        /**
         * Reuses recycled rows through the ViewHolder tag; every bind resets text, color,
         * background and red point, so a reused row keeps no old state.
         */
        private View getAreaItemView(int position, View convertView, ViewGroup parent, ArrayList<StrategyAreaModel> data) {
            ViewHolder holder;
            StrategyAreaModel model = data.get(position);
            if (null == convertView) {
                holder = new ViewHolder();
                // Inflated with the application context and no parent.
                convertView = LayoutInflater.from(CtripBaseApplication.getInstance().getApplicationContext()).inflate(R.layout.gs_strategy_area, null);
                holder = initViewHolder(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.areaText.setText(model.getName());
            if (selectedPosition == position) {
                holder.areaText.setTextColor(Color.parseColor("#009EE1"));
                holder.areaText.setBackgroundResource(R.drawable.top_bottom_border_bg);
            } else {
                holder.areaText.setTextColor(Color.parseColor("#999999"));
                holder.areaText.setBackgroundResource(R.drawable.right_border_bg);
            }
            // The red point needs all three: the model's flag, a category other than the selected
            // one, and hasNewPocket equal to 1. For example, after a download finishes on tab id 3
            // the downloaded tab shows it; selecting that tab sets globalCategoryId to -1 and
            // hides it.
            if (model.getShowRedPoint() && globalCategoryId != model.getId() &&
                    PreferencesHelper.getInstance(CtripBaseApplication.getInstance().getApplicationContext()).
                            getInt("hasNewPocket", 0) == 1) {
                holder.redMarkIv.setVisibility(View.VISIBLE);
            } else {
                holder.redMarkIv.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Network change event posted on the EventBus; type WIFI_G4 is 0 and G4_WIFI is 1, with
     * WIFI_G4 the default.
     */
    public static class NetworkEvent {
        public static int WIFI_G4 = 0;
        public static int G4_WIFI = 1;
        private int type = WIFI_G4;

        public NetworkEvent(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Handles only WIFI_G4: handleWifiToGprs returns a set of book ids, and the dialog lets the
     * user restart each one or do nothing.
     */
    @Subscribe
    public void onEvent(NetworkEvent event) {
        if (event.getType() == NetworkEvent.WIFI_G4) {
            if (getActivity() == null) {
                return;
            }
            final Set<String> urls = Retroload.getInstance().handleWifiToGprs();
            DialogUtil.createTwoButtonDialog(getActivity(), "网络环境为非Wifi环境，是否要继续下载？", "继续下载", "暂停下载", false, new DialogUtil.TwoButtonListener() {

                @Override
                public void onYes() {
                    TraceUtil.write("c_yes");
                    // Each id is started in its own try, so one failing start does not stop the
                    // rest.
                    for (String id : urls) {
                        try {
                            Retroload.getInstance().startDownload(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancel() {
                    TraceUtil.write("c_no");
                }
            }).show();
        }
    }

    /**
     * 普通更新progress进度事件
     */
    @Subscribe
    public void onEvent(final ProgressEvent event) {

        // Progress events are applied on the UI thread, since they change the adapter's models and
        // redraw the list.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == bookAdapter || null == bookAdapter.wikiList) {
                    return;
                } else {
                    GSStrategyModel gs = null;
                    // Finds the shown row for the event's book id; if several rows match, the last
                    // wins, and an event for a book not shown is ignored.
                    for (GSStrategyModel model : bookAdapter.wikiList) {
                        if (model.cyDestinationId == Long.parseLong(event.bookId)) {
                            gs = model;
                        }
                    }

                    if (gs == null) {
                        return;
                    }


                    // Maps each download status to the row's state. PROGRESS redraws only when the
                    // whole percent changes, FAILED and FAILED_START both show as paused, and
                    // NEEDS_UPDATE sets progress to -1 like the downloaded-tab hash check.
                    switch (event.status) {
                        case ProgressEvent.READY:
                            gs.progress = event.getPercentInt();
                            gs.downLoadStatus = GSStrategyModel.GSStrategyDownLoadStatus.ReadyToLoad;
                            bookAdapter.notifyDataSetChanged();
                            break;
                        case ProgressEvent.PAUSED:
                            TraceUtil.write("c_pause");
                            gs.progress = event.getPercentInt();
                            gs.downLoadStatus = GSStrategyModel.GSStrategyDownLoadStatus.Pause;
                            bookAdapter.notifyDataSetChanged();
                            break;
                        case ProgressEvent.PROGRESS:
                            if (gs.progress != event.getPercentInt()) {
                                gs.progress = event.getPercentInt();
                                gs.hasAlreadyDownLoad = true;
                                gs.downLoadStatus = GSStrategyModel.GSStrategyDownLoadStatus.isDownLoading;
                                bookAdapter.notifyDataSetChanged();
                            }
                            break;
                        case ProgressEvent.DONE:
                            gs.progress = event.getPercentInt();
                            gs.isNeedUpdate = false;
                            gs.hasAlreadyDownLoad = true;
                            gs.downLoadStatus = GSStrategyModel.GSStrategyDownLoadStatus.AllDownLoad;
                            // A finished book sets the hasNewPocket flag and the red point on
                            // entry 0. The area list's current adapter redraws so the point
                            // appears, keeping its selected tab.
                            bookAdapter.notifyDataSetChanged();
                            // 有新攻略下载完毕，为“已下载”tab添加红点提示
                            PreferencesHelper.getInstance(CtripBaseApplication.getInstance().getApplicationContext()).putInt("hasNewPocket", 1);
                            // The red point goes on entry 0, the downloaded tab, as long as the
                            // list is non-empty.
                            if (areaList != null && areaList.size() >= 1) {
                                areaList.get(0).setShowRedPoint(true);
                            }
                            ((AreaAdapter) areaListView.getAdapter()).notifyDataSetChanged();
                            break;
                        case ProgressEvent.CANCELLED:
                            gs.progress = event.getPercentInt();
                            gs.downLoadStatus = GSStrategyModel.GSStrategyDownLoadStatus.Canceled;
                            bookAdapter.notifyDataSetChanged();
                            break;
                        case ProgressEvent.FAILED:
                            TraceUtil.write("c_download_failed");
                            gs.progress = event.getPercentInt();
                            gs.downLoadStatus = GSStrategyModel.GSStrategyDownLoadStatus.Pause;
                            bookAdapter.notifyDataSetChanged();
                            break;
                        case ProgressEvent.FAILED_START:
                            TraceUtil.write("c_download_failed");
                            gs.progress = 0;
                            gs.downLoadStatus = GSStrategyModel.GSStrategyDownLoadStatus.Pause;
                            bookAdapter.notifyDataSetChanged();
                            break;
                        case ProgressEvent.NEEDS_UPDATE:
                            gs.isNeedUpdate = true;
                            gs.progress = -1;
                            bookAdapter.notifyDataSetChanged();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Undoes onCreate's EventBus registration; the network receiver is unregistered only when
     * phoneState is set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (phoneState) GSNetworkChangedReceiver.unregister(activity);
    }


    /**
     * 检查用户是否有SD卡读写权限
     */
    public void checkStoragePermissions() {
        // Registers the network receiver if phone state is already granted, starts the screen at
        // once if both storage permissions are granted, then requests whatever of the three
        // permissions is still missing.
        List<String> permissions = new ArrayList<>();

        // 能获取到权限则注册接收手机运行监听
        if (PermissionUtils.hasSelfPermissions(this.getActivity(), Manifest.permission.READ_PHONE_STATE)) {
            GSNetworkChangedReceiver.register(activity);
            phoneState = true;
        }

        if (PermissionUtils.hasSelfPermissions(this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) &&
                PermissionUtils.hasSelfPermissions(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // The exception view's refresh action shows loading and calls initUIView again.
            mainLoading.setRefreashClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainLoading.showLoadingView();
                    mainPresenter.initUIView();
                }
            });
            mainPresenter.initUIView();
        }
        // Collects each missing permission; the request is sent only when at least one is missing.
        this.filterPermissions(Manifest.permission.READ_PHONE_STATE, permissions);
        this.filterPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, permissions);
        this.filterPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions);

        if (permissions.size() > 0) {
            PermissionsDispatcher.checkPermissionsByFragment(this, REQUEST_CODE_ASK_MISS_PERMISSIONS, this, permissions.toArray(new String[permissions.size()]));
        }
    }

    /**
     * Adds the permission to the list when it is not yet granted.
     */
    private void filterPermissions(String permission, List<String> permissions) {
        if (!PermissionUtils.hasSelfPermissions(this.getActivity(), permission)) {
            permissions.add(permission);
        }
    }

    /**
     * @param requestCode  请求码
     * @param permissions  请求的权限
     * @param grantResults 授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults[i] belongs to permissions[i]; the loop records which of the three
        // permissions were granted in this result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // phoneState is set when phone state is granted here or was granted before the request.
        // onDestroy unregisters the receiver only when it is true.
        if (null != permissions && permissions.length > 0) {
            boolean writeExternalPermission = false;
            boolean readExternalPermission = false;
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    phoneState = true;
                }

                if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    readExternalPermission = true;
                }

                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    writeExternalPermission = true;
                }
            }

            // Registers the network receiver whenever phoneState is true after the loop.
            if (phoneState) {
                GSNetworkChangedReceiver.register(activity);
            }
            // Storage granted before the request: checkStoragePermissions has set up the screen.
            List<String> asked = Arrays.asList(permissions);
            // When this request asked only for phone state, the storage setup in
            // checkStoragePermissions has already run, so there is nothing more to do.
            if (!asked.contains(Manifest.permission.READ_EXTERNAL_STORAGE) && !asked.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return;
            }

            // Either storage permission denied: a toast is shown and the activity is closed, since
            // the screen needs both.
            if (!readExternalPermission || !writeExternalPermission) {
                Toast.makeText(getActivity(), "SD卡读写权限未开启!", Toast.LENGTH_SHORT).show();
                finishCurrentActivity();
            } else {
                // Both granted now: set up the retry action and start the screen, as
                // checkStoragePermissions does when they were granted earlier.
                mainLoading.setRefreashClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainLoading.showLoadingView();
                        mainPresenter.initUIView();
                    }
                });
                mainPresenter.initUIView();
            }
        }
    }

    /**
     * 当权限被授予的时候执行回调
     *
     * @param requestCode  请求标示码
     * @param permissions  一个或者多个权限，数组形式传入
     * @param grantResults 请求结果
     */
    @Override
    public void onPermissionsGranted(int requestCode, int[] grantResults, String... permissions) {
    }

    /**
     * 当权限被拒绝的时候执行回调
     *
     * @param requestCode  请求标示码
     * @param permissions  一个或者多个权限，数组形式传入
     * @param grantResults 请求结果
     */
    @Override
    public void onPermissionsDenied(int requestCode, int[] grantResults, String... permissions) {
    }

    /**
     * 需要展示权限说明时，直接重新请求权限
     *
     * @param requestCode  请求标示码
     * @param permissions  一个或者多个权限，数组形式传入
     */
    @Override
    public void onShowRequestPermissionRationale(int requestCode, boolean isNeverAsk, String... permissions) {
        // Requests the same permissions again right away, without showing any explanation first.
        if (null != permissions && permissions.length > 0) {
            PermissionsDispatcher.requestPermissionsByFragment(this, requestCode, permissions);
        }
    }

    /**
     * 当请求参数出现错误的时候通知
     *
     * @param requestCode  请求标示码
     * @param grantResults 请求结果
     * @param errorMsg     错误信息
     * @param permissions  一个或者多个权限，数组形式传入
     */
    @Override
    public void onPermissionsError(int requestCode, int[] grantResults, String errorMsg, String... permissions) {
    }

    /**
     * True once phone state is granted and the network receiver registered; onDestroy reads it to
     * decide whether to unregister.
     */
    boolean phoneState;
}
