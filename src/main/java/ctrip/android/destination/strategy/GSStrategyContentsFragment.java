/*
 * Shows a destination travel guide's table of contents as an expandable list and drives
 * downloading that guide for offline reading. Startup runs in order: onCreateView binds views and
 * checks storage permissions, onViewCreated reads the arguments into fields and into
 * mDownloadModel, and once a download-service connection is made its callback stores the download
 * util and calls initWithData. initWithData loads the guide JSON from the downloaded local file,
 * then the CacheBean cache, then the network, and showData parses it, publishes it to the shared
 * GSStrategyBus singleton and fills the list. Download progress arrives as GSStrategyModel events
 * on the main thread and is drawn by updateStatus. The server switch held in mIsAllowWikiDownload
 * gates every change to the download bar.
 */
package ctrip.android.destination.strategy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ctrip.android.basebusiness.permission.PermissionListener;
import ctrip.android.basebusiness.permission.PermissionUtils;
import ctrip.android.basebusiness.permission.PermissionsDispatcher;
import ctrip.android.basebusiness.sotp.models.ResponseModel;
import ctrip.android.basebusiness.ui.svg.SVGImageView;
import ctrip.android.basebusiness.utils.CommonUtil;
import ctrip.android.bus.Bus;
import ctrip.android.destination.business.districtEx.DistrictSwitchQueryResponse;
import ctrip.android.destination.business.soa.GsHttpCallBack;
import ctrip.android.destination.business.soa.GsSoaManager;
import ctrip.android.destination.business.soa.bean.CyWikiDataBean;
import ctrip.android.destination.business.soa.response.CyWikiInfoByDistrictIdResponse;
import ctrip.android.destination.sender.destination.common.CacheBean;
import ctrip.android.destination.sender.destination.core.DataEvent;
import ctrip.android.destination.sender.destination.help.DateHelper;
import ctrip.android.destination.sender.destination.help.PreferencesHelper;
import ctrip.android.destination.sender.destination.inter.ModuleManager;
import ctrip.android.destination.strategy.download.GSStrategyModel;
import ctrip.android.destination.strategy.light.widget.GSStrategyLightDownloadView;
import ctrip.android.destination.strategy.model.entity.DownloadStatus;
import ctrip.android.destination.strategy.model.entity.OneCategoryEntity;
import ctrip.android.destination.strategy.model.entity.event.DownloadingEvent;
import ctrip.android.destination.strategy.model.entity.event.SaveHistoryEvent;
import ctrip.android.destination.strategy.util.GSJsonFileDownloadUtil;
import ctrip.android.destination.strategy.util.GSStrategyBus;
import ctrip.android.destination.strategy.util.GSStrategyHelper;
import ctrip.android.destination.strategy.util.GSStrategyReadHistoryUtil;
import ctrip.android.destination.strategy.util.GSStrategyUtil;
import ctrip.android.destination.strategy.util.GSStrategyserviceConnUtil;
import ctrip.android.destination.strategy.view.FlashView;
import ctrip.android.destination.view.GSHomeActivity;
import ctrip.android.destination.view.base.GSBaseFragment;
import ctrip.android.destination.view.gshome.footprints.FootPrintType;
import ctrip.android.destination.view.h5.GSH5Url;
import ctrip.android.destination.view.support.Checker;
import ctrip.android.destination.view.support.handler.GSResponseCallback;
import ctrip.android.destination.view.util.DialogUtil;
import ctrip.android.destination.view.util.GSDeviceHelper;
import ctrip.android.destination.view.util.GSNetworkStateChecker;
import ctrip.android.destination.view.util.GSOkHttpClient;
import ctrip.android.destination.view.util.GSViewCompatUtil;
import ctrip.android.destination.view.util.TraceUtil;
import ctrip.android.destination.view.widget.FrameLayout4Loading;
import ctrip.android.http.BaseHTTPRequest;
import ctrip.base.component.CtripBaseApplication;
import ctrip.business.share.CTShare;
import ctrip.business.share.CTShareModel;
import ctrip.business.util.CheckDoubleClick;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

/**
 * 旅行攻略(折叠)
 */

public class GSStrategyContentsFragment extends GSBaseFragment implements PermissionListener {


    /**
     * Bound in onCreateView. mDownloadLayout is the bottom download bar whose text, image and
     * progress bar updateStatus switches per state; mTitleDownTV is the title-area label shown
     * only in the downloaded state.
     */
    private SVGImageView mBtnBack;
    private SVGImageView mBtnShare;
    private SVGImageView mBtnSearch;
    private ExpandableListView mListView;
    private LinearLayout mDownloadLayout;
    private FrameLayout4Loading mLoadingLayout;
    private TextView mTitleDownTV;
    private TextView mBootomDownloadTV;
    private TextView mTitleTv;

    /**
     * Replaced wholesale by showData on every load, then grown in place: updateHeaderView inserts
     * a history entry at index 0 and addFooterView appends an end entry, each followed by
     * notifyDataSetChanged on the adapter built from it.
     */
    private ArrayList<OneCategoryEntity> mAllCategoryList = new ArrayList<>();
    private GSStrategyContentsAdapter mAdapter = null;

    /**
     * Argument keys read in onViewCreated; the JSON URL, district id and strategy type decide what
     * is loaded and how the list is positioned.
     */
    private static final String KEY_JSONURL = "JSON_URL";
    private static final String KEY_DEST_ID = "KEY_DEST_ID";
    private static final String KEY_DISTRICT_ENAME = "KEY_DISTRICT_ENAME";//区域英文名
    private static final String KEY_SHARE_IMAGE_URL = "KEY_SHARE_IMAGE_URL";
    private static final String KEY_DISTRICT_NAME = "KEY_DISTRICT_NAME";
    private static final String KEY_DISTRICT_DETAIL_NAME = "KEY_DISTRICT_DETAIL_NAME";
    private static final String KEY_STRATEGY_TYPE = "KEY_STRATEGY_TYPE";
    private static final String KEY_WIKI_SIZE = "KEY_WIKI_SIZE";
    /**
     * Set in onAttach by a cast, so attaching to an activity that is not a FragmentActivity throws
     * ClassCastException there.
     */
    private FragmentActivity mActivity;
    private String mJsonUrl = "";
    private String mDistrictEname = "";
    private String mShareImageUrl = "";
    private String mDistrictName = "";
    private String mDistrictDetailName = ""; //目的地名字
    private String mWikiSize = "";
    /**
     * The district id keys everything else: the CacheBean entry, the stored progress and hash, the
     * service status, the local JSON file and the filter on download events. It is 0 when the
     * argument is missing.
     */
    private int mDistrictId;
    /**
     * Filled from the arguments in onViewCreated and handed to startDownload; checkIsNeedUpdate
     * later writes JsonHash, isNeedUpdate and progress into it.
     */
    private GSStrategyModel mDownloadModel = new GSStrategyModel();
    /**
     * Stays FROM_OTHERS when the argument is missing or null; it picks the group to scroll to,
     * whether a footer is added and the adapter mode.
     */
    private GSStrategyBus.StrategyType mStrategyType = GSStrategyBus.StrategyType.FROM_OTHERS;
    /**
     * Used only to stamp debug log lines in the main-thread event handler, so the non-thread-safe
     * SimpleDateFormat is not shared across threads.
     */
    private SimpleDateFormat formatT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.getDefault());
    /**
     * Starts as Not_DownLoaded, is replaced from the download service in initWithData, and
     * afterwards changes only through updateStatus, which leaves it untouched while downloads are
     * disallowed.
     */
    private DownloadStatus mCurrentDownloadStatus = DownloadStatus.Not_DownLoaded;

    private FlashView mFlashView;
    /**
     * Null until the service-connection callback runs; every start or resume of a download calls
     * it.
     */
    private GSJsonFileDownloadUtil mDownloadUtil;
    private GSStrategyserviceConnUtil mConnUtil;


    private ProgressBar mBootomProgressBar;
    private ImageView mBootomImage;
    private static final int REQUEST_CODE_ASK_MISS_PERMISSIONS = 0x84;


    /**
     * Resets the shared GSStrategyBus singleton before showData fills it for this guide, and keeps
     * the activity as the FragmentActivity used for dialogs, checks and navigation.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        GSHomeActivity.initImageLoader(activity);
        mActivity = (FragmentActivity) activity;
        GSStrategyBus.getInstance().reset();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, which the SuppressLint covers; the root's layout params are
        // not resolved against a container.
        View view = inflater.inflate(R.layout.gs_fragment_strategy_contents, null);
        mBtnBack = (SVGImageView) view.findViewById(R.id.mBtnBack);
        mBtnShare = (SVGImageView) view.findViewById(R.id.mBtnShare);
        mBtnSearch = (SVGImageView) view.findViewById(R.id.mBtnSearch);
        mFlashView = (FlashView) view.findViewById(R.id.mFlashView);
        mTitleTv = (TextView) view.findViewById(R.id.mTitleTv);
        mTitleDownTV = (TextView) view.findViewById(R.id.mTitleDownTV);
        mBootomProgressBar = (ProgressBar) view.findViewById(R.id.mBootomProgressBar);
        mBootomDownloadTV = (TextView) view.findViewById(R.id.mBootomDownloadTV);
        mDownloadLayout = (LinearLayout) view.findViewById(R.id.mDownloadLayout);
        mBootomImage = (ImageView) view.findViewById(R.id.mBootomImage);
        mListView = (ExpandableListView) view.findViewById(R.id.mListView);
        mLoadingLayout = (FrameLayout4Loading) view.findViewById(R.id.mLoadingLayout);
        // First retry action reruns the whole initWithData; initWithData replaces it with one that
        // only retries the cache and network step.
        mLoadingLayout.setRefreashClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initWithData();
            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a synthetic back key-down to the activity instead of finishing the
                // fragment directly, skipped when Checker.needBreak(mActivity) is true, the same
                // guard the callbacks use.
                if (!Checker.needBreak(mActivity)) {
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                    mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, event);
                }
            }
        });
        // Acts by the current download state; a fast double click is dropped before any branch
        // runs.
        mDownloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Checker.isFastDoubleClick()) {
                    switch (mCurrentDownloadStatus) {
                        case Downloading: //暂停下载
                            TraceUtil.write("c_pause");
                            // The bar is switched to paused with the stored progress before the
                            // service is told to pause, so the UI changes even if the service
                            // reports later.
                            updateStatus(DownloadStatus.Pause_Download, GSStrategyUtil.getModelProgress(mDistrictId));
                            //通知下载服务暂停该任务
                            mConnUtil.pauseTaskModelById(mDistrictId);
                            break;

                        case Not_DownLoaded: //开始下载
                        case Has_Downloaded: //更新下载
                            // Since && binds tighter than ||, this reads Not_DownLoaded ||
                            // (isNeedUpdate && allowed). Example: Has_Downloaded with isNeedUpdate
                            // false does nothing; Has_Downloaded with an update and the switch on
                            // starts an update download.
                            if (mCurrentDownloadStatus == DownloadStatus.Not_DownLoaded ||
                                    mDownloadModel.isNeedUpdate && mIsAllowWikiDownload) {
                                doDownload(mCurrentDownloadStatus == DownloadStatus.Has_Downloaded);
                            }
                            break;

                        case Pause_Download: //继续下载
                            // Resuming repeats doDownload's network, Wi-Fi and storage checks but
                            // keeps the stored progress instead of 0 and writes no update trace.
                            if(!GSNetworkStateChecker.checkNetworkState()){
                                CommonUtil.showToast("网络异常，请稍后再尝试下载吧");
                            }else if (!GSNetworkStateChecker.getNetType().equals("WIFI")) {
                                DialogUtil.createTwoButtonDialog(mActivity, "非WiFi网络下载攻略会消耗较多流量,确定要继续么？", "是的,继续", "取消下载", false, new DialogUtil.TwoButtonListener() {
                                    @Override
                                    public void onYes() {
                                        TraceUtil.write("c_download");
                                        TraceUtil.write("c_yes");
                                        // When storage is short only a toast appears; the state is
                                        // not changed and no download starts.
                                        if (GSStrategyLightDownloadView.isSDCardMemoryEnough(mActivity)) {
                                            updateStatus(DownloadStatus.Downloading, GSStrategyUtil.getModelProgress(mDistrictId));
                                            mDownloadUtil.startDownload(mDownloadModel);
                                        } else {
                                            CommonUtil.showToast("内存不足200M，请清理手机内存后重新下载");
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                        TraceUtil.write("c_no");

                                    }
                                }).show();


                            } else {
                                TraceUtil.write("c_download");
                                if (GSStrategyLightDownloadView.isSDCardMemoryEnough(mActivity)) {
                                    updateStatus(DownloadStatus.Downloading, GSStrategyUtil.getModelProgress(mDistrictId));
                                    mDownloadUtil.startDownload(mDownloadModel);
                                } else {
                                    CommonUtil.showToast("内存不足200M，请清理手机内存后重新下载");
                                }
                            }
                            break;

                    }
                }
            }
        });

        mBtnShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Fast double taps are filtered here by CheckDoubleClick and again inside doShare
                // by Checker.
                if (!CheckDoubleClick.isFastDoubleClick())
                    doShare();
            }
        });
        // Runs after all views are bound because the path with permissions already held calls
        // mLoadingLayout.showLoadingView immediately.
        checkCameraAndStoragePermissionAndStartTakingPhoto();
        return view;
    }

    /**
     * Starts a fresh or update download from progress 0. Without a network only a toast appears;
     * on a non-"WIFI" network the same steps run only after the user confirms; when storage is
     * short a toast appears instead. isUpdate only picks the trace: "c_update" with the district
     * name, otherwise "c_download".
     */
    private void doDownload(final boolean isUpdate) {
        if (!GSNetworkStateChecker.checkNetworkState()) {
            CommonUtil.showToast("网络异常，请稍后再尝试下载吧");
        } else if (!GSNetworkStateChecker.getNetType().equals("WIFI")) {
            DialogUtil.createTwoButtonDialog(mActivity, "非WiFi网络下载攻略会消耗较多流量,确定要继续么？", "是的,继续", "取消下载", false, new DialogUtil.TwoButtonListener() {
                @Override
                public void onYes() {
                    TraceUtil.write("c_yes");
                    if (GSStrategyLightDownloadView.isSDCardMemoryEnough(mActivity)) {
                        // The bar is set to Downloading before startDownload, so it shows the new
                        // state before the first progress event arrives.
                        updateStatus(DownloadStatus.Downloading, 0);
                        mDownloadUtil.startDownload(mDownloadModel);

                        if (isUpdate) {
                            Map<String, String> datas = new HashMap<>();
                            datas.put("c_bookname", mDistrictName);
                            TraceUtil.write("c_update", datas);
                        } else {
                            TraceUtil.write("c_download");
                        }

                    } else {
                        CommonUtil.showToast("内存不足200M，请清理手机内存后重新下载");
                    }
                }

                @Override
                public void onCancel() {
                    TraceUtil.write("c_no");

                }
            }).show();

        } else {
            if (GSStrategyLightDownloadView.isSDCardMemoryEnough(mActivity)) {
                updateStatus(DownloadStatus.Downloading, 0);
                mDownloadUtil.startDownload(mDownloadModel);

                if (isUpdate) {
                    Map<String, String> datas = new HashMap<>();
                    datas.put("c_bookname", mDistrictName);
                    TraceUtil.write("c_update", datas);
                } else {
                    TraceUtil.write("c_download");
                }
            } else {
                CommonUtil.showToast("内存不足200M，请清理手机内存后重新下载");
            }

        }

    }

    /**
     * Defaults to true so the bar can show before the switch query answers; a false answer hides
     * the bar and makes updateStatus ignore every later state.
     */
    private boolean mIsAllowWikiDownload = true;//是否允许下载攻略

    /**
     * Applies the current flag at once, then asks the server asynchronously; a failure or null
     * response keeps the previous value.
     */
    private void checkIsAllowDownload() {

        notifyIsDownloadStatus();
        ModuleManager.getCyWiki().switchQuery(new DataEvent<DistrictSwitchQueryResponse>() {

            @Override
            public void onSuccess(Object response) {
                handleSwitchQuery((DistrictSwitchQueryResponse) response);
            }

            @Override
            public void onFail(int statusCode, ResponseModel failInfo) {

            }

            public void handleSwitchQuery(DistrictSwitchQueryResponse response) {
                if(response != null){
                    mIsAllowWikiDownload = response.ifAllowWikiDownload;
                    notifyIsDownloadStatus();
                }
            }
        });
    }

    /**
     * Asks the server for the wiki info of this one district and compares its JSON hash with the
     * locally stored one. A match on cyDestId records the server hash in the model; only a fully
     * downloaded guide (progress exactly 100) with a different hash is marked for update, and its
     * model progress is reset to 0. Example: stored hash "a", server "b", progress 100 gives
     * isNeedUpdate true; the same hashes with progress 40 leave the flag false. Failures are
     * ignored.
     */
    private void checkIsNeedUpdate() {
        ArrayList<Integer> cyDestIds = new ArrayList<>();
        cyDestIds.add(mDistrictId);

        Map<String, Object> params = new HashMap<>();
        params.put("districtIds", cyDestIds);
        GsSoaManager.sender("/cywikiinfobydistrictid", params,
                CyWikiInfoByDistrictIdResponse.class, new GsHttpCallBack<CyWikiInfoByDistrictIdResponse>() {
                    @Override
                    public void success(Object object) {
                        handleCyWikiInfo((CyWikiInfoByDistrictIdResponse) object);
                    }

                    @Override
                    public void fail(BaseHTTPRequest baseHTTPRequest,
                                     Exception e) {

                    }

                    public void handleCyWikiInfo(CyWikiInfoByDistrictIdResponse response) {
                        if (response != null) {
                            List<CyWikiDataBean> cyWikis = response.cyWikiDatas;
                            for (CyWikiDataBean cyWiki : cyWikis) {
                                if (cyWiki.cyDestId == mDownloadModel.cyDestinationId) {
                                    mDownloadModel.JsonHash = cyWiki.jsonHash;
                                    //是否需要更新
                                    if (!cyWiki.jsonHash.equals(GSStrategyUtil.getJsonHash(mDistrictId)) && GSStrategyUtil.getModelProgress(mDistrictId) == 100) {
                                        mDownloadModel.isNeedUpdate = true;
                                        mDownloadModel.progress = 0;
                                    }
                                }
                            }
                            // Shows the bar in its update form without changing
                            // mCurrentDownloadStatus, which stays Has_Downloaded, so a click takes
                            // the update branch of the bar's handler. Any exception while changing
                            // the views is only printed.
                            if (mDownloadModel.isNeedUpdate && mIsAllowWikiDownload) {
                                try {
                                    mTitleDownTV.setVisibility(View.GONE);
                                    mDownloadLayout.setVisibility(View.VISIBLE);
                                    mBootomProgressBar.setVisibility(View.GONE);
                                    mBootomImage.setVisibility(View.VISIBLE);
                                    mBootomDownloadTV.setText("更新口袋攻略");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

        );

    }

    /**
     * 根据下载状态与允许下载的wiki总开关判断
     */
    private void notifyIsDownloadStatus() {
        // The bar is shown only when downloads are allowed and the guide is not fully downloaded
        // or needs an update (the hash answer may come before the switch answer).
        if (mIsAllowWikiDownload && (!DownloadStatus.Has_Downloaded.equals(mCurrentDownloadStatus) || mDownloadModel.isNeedUpdate)) {
            // Example: allowed, Has_Downloaded and no update hides the bar; allowed and
            // Pause_Download shows it; not allowed always hides it.
            mDownloadLayout.setVisibility(View.VISIBLE);
        } else {
            mDownloadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * EventBus registration happens here and is undone only in onDestroy, so events can reach the
     * fragment while it has no view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The URL and share image use getString without a default and can be null;
            // initWithData's TextUtils.isEmpty check covers a null URL.
            mJsonUrl = bundle.getString(KEY_JSONURL);
            mDistrictName = bundle.getString(KEY_DISTRICT_NAME, "");
            mDistrictEname = bundle.getString(KEY_DISTRICT_ENAME,"");
            mDistrictDetailName = bundle.getString(KEY_DISTRICT_DETAIL_NAME, "");
            mShareImageUrl = bundle.getString(KEY_SHARE_IMAGE_URL);
            mWikiSize = bundle.getString(KEY_WIKI_SIZE, "");
            mDistrictId = bundle.getInt(KEY_DEST_ID);
            // Unlike the other arguments, the strategy type has no default in getSerializable,
            // hence the explicit fallback below.
            mStrategyType = (GSStrategyBus.StrategyType) bundle.getSerializable(KEY_STRATEGY_TYPE);
            if (mStrategyType == null) {
                mStrategyType = GSStrategyBus.StrategyType.FROM_OTHERS;
            }
            mDownloadModel.cyDestinationId = mDistrictId;
            mDownloadModel.NameZhCn = mDistrictName;
            mDownloadModel.NameEn = mDistrictEname;
            mDownloadModel.ImageUrl = mShareImageUrl;
            mDownloadModel.JsonUrl = mJsonUrl;
            mDownloadModel.wikiSize = mWikiSize;
            // The model is stamped with the current date here, when the screen opens, not when a
            // download finishes.
            mDownloadModel.downLoadDate = DateHelper.getCurrentFormatDateStr();

            mTitleTv.setText(mDistrictName + "口袋攻略");
        } else {
            // Without arguments mJsonUrl stays "", so the later initWithData call also ends in the
            // no-data view.
            mLoadingLayout.showNoDataView();
        }
    }

    /**
     * Flashes the group of the requested shopping or food category. The 100 ms delay gives the
     * list time to lay out the expanded rows that getChildAt and getMeasuredHeight read. The
     * flashed height is the group row plus each child row, which follow it on screen because every
     * group is expanded. The top is the group's screen y minus 50 dp and the status bar. Example:
     * group at y 400 px, 50 dp as 150 px, status bar 72 px gives y 178. If any lookup throws, no
     * flash is shown and the exception is only printed.
     */
    private void processAnimation() {
        //闪烁提示购物或美食分组
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                int loc[] = new int[2];
                int location = getShoppingOrFoodPosition();
                int index = GSViewCompatUtil.getIndexOnScreenByExListViewPosition(mListView, location);
                int height = 0;
                try {
                    View view = mListView.getChildAt(index);
                    view.getLocationOnScreen(loc);
                    height += view.getMeasuredHeight();//加上group的高度
                    for (int k = 1; k <= mListView.getExpandableListAdapter().getChildrenCount(location); k++) {
                        View childView = mListView.getChildAt(index + k);
                        height += childView.getMeasuredHeight();
                    }
                    int y = loc[1] - GSDeviceHelper.getPixelFromDip(50) - GSDeviceHelper.getStatusBarHeight();
                    mFlashView.start(y, height, 1000, 4f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * 已下载时读取本地文件，否则读取缓存或请求网络
     */
    private void initWithData() {
        // Needs mConnUtil, so it runs only after the service connection exists. A downloaded guide
        // is read from its local file and shown right away; if that read returns null, it falls
        // through to the cache and network path. The retry action is then narrowed to
        // doInitWithDownLoad, skipping the status and local-file steps.
        mLoadingLayout.showLoadingView();
        if (TextUtils.isEmpty(mJsonUrl)) {
            mLoadingLayout.showNoDataView();
        } else {
            // The status comes from the download service before checkIsAllowDownload, because
            // notifyIsDownloadStatus reads it.
            mCurrentDownloadStatus = DownloadStatus.parse(mConnUtil.getDownLoadStatus(mDistrictId));
            checkIsAllowDownload();
            if (GSStrategyHelper.isStrategyDownloaded(mDistrictId)) {
                mTitleDownTV.setVisibility(View.VISIBLE);
                JSONArray entity = GSStrategyUtil.readJsonUrlToArray("" + mDistrictId, mJsonUrl);
                if (entity != null) {
                    showData(entity);
                    return;
                }
            } else {
                mTitleDownTV.setVisibility(View.GONE);
            }
            mLoadingLayout.setRefreashClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLoadingLayout.showLoadingView();
                    doInitWithDownLoad();
                }
            });
            doInitWithDownLoad();
        }
    }

    /**
     * 先读取缓存的数据，没有或解析失败时请求网络
     */

    private void doInitWithDownLoad() {
        // 先判断缓存中是否有
        String filePath = GSStrategyUtil.getCacheFilePath() + GSStrategyUtil.getFileNameForMd5(mJsonUrl);
        // The cache file path is the cache directory plus a file name derived from the URL; it is
        // passed to doRequest and used only there. The CacheBean entry is keyed by the district id
        // in both key slots. An exception while reading it counts as a miss, and a cached string
        // that fails to parse as a JSONArray also falls back to the network.
        File existFile = new File(filePath);
        String jsonStr = null;
        try {
            jsonStr = (String) CacheBean.getParam(String.valueOf(mDistrictId), String.valueOf(mDistrictId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                showData(new JSONArray(jsonStr));
                mLoadingLayout.hideAllMask();
            } catch (Exception e) {
                e.printStackTrace();
                doRequest(existFile);
            }
        } else {
            doRequest(existFile);
        }
    }

    private void doRequest(File existFile) {
        // Responses for a finishing activity are dropped. A null response shows the exception
        // view. The raw string goes into CacheBean before it is parsed, so an unparseable body is
        // cached too, and the next doInitWithDownLoad fails to parse it and requests again.
        GSOkHttpClient.doGetRequest(mJsonUrl, existFile, new GSResponseCallback(){
            @Override
            protected void onResponse(Object responseObj) {
                if (Checker.needBreak(mActivity)) {
                    return;
                }
                if(responseObj == null){
                    mLoadingLayout.hideAllMask();
                    mLoadingLayout.showExceptionView(0);
                    return;
                }
                String str = (String) responseObj;
                CacheBean.putParam(String.valueOf(mDistrictId), String.valueOf(mDistrictId), str);
                try {
                    showData(new JSONArray(str));
                    mLoadingLayout.hideAllMask();
                } catch (Exception e) {
                    e.printStackTrace();
                    mLoadingLayout.hideAllMask();
                    mLoadingLayout.showExceptionView(0);
                }
            }
        });
    }

    private void updateProgressBar(boolean isNormal, int progress) {
        // When paused the value moves to the secondary progress and the primary is zeroed, so the
        // bar shows the paused style. Example: pausing at 40 gives progress 0 and secondary 40;
        // resuming gives 40 and 0.
        if (!isNormal) {//暂停时设置第二进度条
            mBootomProgressBar.setProgress(0);
            mBootomProgressBar.setSecondaryProgress(progress);
        } else {
            mBootomProgressBar.setProgress(progress);
            mBootomProgressBar.setSecondaryProgress(0);
        }
    }

    /**
     * 按下载状态更新界面
     */
    @SuppressLint("SetTextI18n")
    private void updateStatus(DownloadStatus status, int progress) {
        // Returning before the assignment means that, while downloads are disallowed, neither the
        // UI nor mCurrentDownloadStatus follows service events. The progress argument is used only
        // by Downloading and Pause_Download. Has_Downloaded does not look at isNeedUpdate; the
        // update form of the bar is shown later by checkIsNeedUpdate's callback.
        if (!mIsAllowWikiDownload) { //不允许下载时不更新状态
            return;
        }
        mCurrentDownloadStatus = status;
        switch (status) {
            case Not_DownLoaded:
                mTitleDownTV.setVisibility(View.GONE);
                mDownloadLayout.setVisibility(View.VISIBLE);
                mBootomProgressBar.setVisibility(View.GONE);
                mBootomImage.setVisibility(View.VISIBLE);
                try {
                    // The total size comes from GSStrategyBus, which showData fills; any exception
                    // while building the text is only printed and leaves the old text.
                    mBootomDownloadTV.setText("下载到本地" + GSStrategyBus.getInstance().getTotalSize());
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case Downloading:
                mTitleDownTV.setVisibility(View.GONE);
                mDownloadLayout.setVisibility(View.VISIBLE);
                mBootomProgressBar.setVisibility(View.VISIBLE);
                mBootomDownloadTV.setText("暂停下载");
                mBootomImage.setVisibility(View.GONE);
                updateProgressBar(true, progress);
                break;
            case Has_Downloaded:
                mTitleDownTV.setVisibility(View.VISIBLE);
                mDownloadLayout.setVisibility(View.GONE);
                mBootomImage.setVisibility(View.GONE);
                break;
            case Pause_Download:
                mTitleDownTV.setVisibility(View.GONE);
                mDownloadLayout.setVisibility(View.VISIBLE);
                mBootomProgressBar.setVisibility(View.VISIBLE);
                mBootomDownloadTV.setText("继续下载");
                mBootomImage.setVisibility(View.GONE);
                updateProgressBar(false, progress);
                break;
        }
    }


    /**
     * 格式化数据并显示
     *
     * @param entity
     */
    public void showData(JSONArray entity) {
        // Order matters here. The bus is filled before the page code, the total size and the
        // adapter read it. updateStatus runs before checkIsNeedUpdate so the async update answer
        // can override the bar. Every group is expanded before the header and footer are added,
        // and the group position for shopping or food is taken after the header insert. The
        // overseas flag comes from the first category and is false for an empty list.
        if (Checker.needBreak(mActivity)) {
            return;
        }
        //将文件解析成对象
        mAllCategoryList = GSStrategyHelper.formatJson(entity);
        GSStrategyBus.getInstance().initWithGSStrategyContentsFragmentInit(mAllCategoryList, mDistrictId, mDistrictName, mJsonUrl, mShareImageUrl, mStrategyType, mAllCategoryList.size() > 0 && mAllCategoryList.get(0).IsOverSeas, mDistrictEname, mDistrictDetailName, mWikiSize);
        PageCode = GSStrategyBus.getInstance().isOverSeas() ? "pocketguide_catalog_international" : "pocketguide_catalog_domestic";
        TraceUtil.changePageCode(PageCode);
        //更新下载的状态
        updateStatus(mCurrentDownloadStatus, GSStrategyUtil.getModelProgress(mDistrictId));
        checkIsNeedUpdate();
        //设置列表
        mAdapter = new GSStrategyContentsAdapter(mActivity, mAllCategoryList, mDistrictDetailName, mStrategyType.isNotShopFoodListDest());
        mListView.setAdapter(mAdapter);
        // All groups are expanded so processAnimation can find a group's children on screen right
        // after the group row.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mListView.expandGroup(i);
        }
        updateHeaderView();
        addFooterView();
        mLoadingLayout.hideAllMask();
        if (mStrategyType.isShoppingOrFood()) {
            int position = getShoppingOrFoodPosition();
            // Selects the group one above the matched category, then flashes the matched one.
            mListView.setSelectedGroup(position - 1);

            processAnimation();

        }

        // Search becomes usable only after a guide is shown, because its listener is set here.
        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Checker.needBreak(mActivity)) {
                    GSStrategySearchFragment.goTo(mActivity, mDistrictId);
                }

            }
        });

        //添加足迹
        String mWikiToUrl = String.format("ctrip://wireless/destination/toWikiDetail?cyDestId=%d&categorytype=%s", mDistrictId,mStrategyType);
        // Records a footprint for this guide with a deep link built from the district id and the
        // strategy type's string form.
        Bus.callData(getActivity(), "destination/addFootPrint", FootPrintType.POCKET_BOOK.ordinal(), mDistrictName + "口袋攻略", mDistrictName, mWikiToUrl);

    }

    //=================================事件回调====================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GSStrategyModel model) {
        // Events for other districts are ignored, as are null models and events for a finishing
        // activity.
        if (Checker.needBreak(mActivity) || model == null || model.cyDestinationId != mDistrictId) {
            return;
        }
        DownloadingEvent event = DownloadingEvent.parse(model);
        // Models that DownloadingEvent.parse maps to no status change nothing; the rest go to
        // updateStatus, timed for the debug log.
        if (event.downloadStatus != null) {
            long start = System.currentTimeMillis();
            updateStatus(event.downloadStatus, event.progress);
            long end = System.currentTimeMillis();
            Log.d("michael", "接收：" + event.toString() + " -- 耗时：" + (end - start) + "ms" + "-当前时间：" + formatT.format(new Date(System.currentTimeMillis())));
        }

    }


    //有阅读记录时在列表头部加入阅读记录项
    private boolean updateHeaderView() {
        // Returns true only when a new history entry is inserted at index 0. If the first entry is
        // already history, the list is just refreshed and re-expanded; with no saved history
        // nothing changes. The insert shifts every later group position by one.
        if (Checker.needBreak(mActivity)) {
            return false;
        }
        if (GSStrategyReadHistoryUtil.getHistory(mActivity, mDistrictId) == null) {
            return false;
        }
        if (mAllCategoryList.size() > 0 && mAllCategoryList.get(0).category_type == GSStrategyContentsAdapter.TYPE_HISTORY) {
            mAdapter.notifyDataSetChanged();
            for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                mListView.expandGroup(i);
            }
        } else {
            OneCategoryEntity entity = new OneCategoryEntity();
            entity.category_type = GSStrategyContentsAdapter.TYPE_HISTORY;
            mAllCategoryList.add(0, entity);
            mAdapter.notifyDataSetChanged();
            for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                mListView.expandGroup(i);
            }
            return true;
        }
        return false;
    }

    //添加footerView指出攻略结尾，只有非餐购礼的攻略才有footerview
    private void addFooterView() {
        // Only strategy types with isNotShopFoodListDest get the end entry; each call appends one
        // more, and showData calls it once after replacing the list.
        if (mStrategyType.isNotShopFoodListDest()) {
            OneCategoryEntity entity = new OneCategoryEntity();
            entity.category_type = GSStrategyContentsAdapter.TYPE_END;
            mAllCategoryList.add(entity);
            mAdapter.notifyDataSetChanged();
            for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                mListView.expandGroup(i);
            }
        }
    }

    private int getShoppingOrFoodPosition() {
        // Returns the index of the first entry whose category_type equals the strategy type's
        // category, or 0 when none matches.
        int index = 0;
        for (OneCategoryEntity entity : mAllCategoryList) {
            if (entity.category_type == mStrategyType.category) {
                return mAllCategoryList.indexOf(entity);
            }
        }
        return index;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SaveHistoryEvent event) {
        if (Checker.needBreak(mActivity) || event == null) {
            return;
        }
        updateHeaderView();
    }

    /**
     * Share models are built per chosen share type when the share UI asks for them; null is
     * returned while app resources are unavailable.
     */
    private CTShare.CTShareDataSourceListener mShareDateSourceListener = new CTShare.CTShareDataSourceListener() {
        @Override
        public CTShareModel getShareModel(CTShare.CTShareType type) {
            return CtripBaseApplication.getInstance().getResources() == null ?
                    null : getShareContent(type);
        }

    };

    /**
     * The URL is GSH5Url.urlStart + "webapp/you/guides/" + id + ".html", plus a fixed query string
     * when the stored boolean "aBTestIsB" is true. Example: id 123 gives
     * .../webapp/you/guides/123.html. The circle share type uses the content text as both title
     * and text; every other type uses the district name + "口袋攻略" as its title.
     */
    private CTShareModel getShareContent(CTShare.CTShareType shareType) {
        if (CtripBaseApplication.getInstance().getResources() == null) {
            return null;
        }
        String aBTestIsB = PreferencesHelper.getInstance(CtripBaseApplication.getInstance()).getBoolean("aBTestIsB",false) ? "?Allianceid=29375&sid=808135":"";
        String shareURL = getShareURl() + aBTestIsB;
        CTShareModel CTShareModel;
        String content = getShareContent(mDistrictName);
        switch (shareType) {
            case CTShareTypeWeixinCircle:
                CTShareModel = new CTShareModel(content, content, shareURL,
                        GSStrategyBus.getInstance().getShareImageUrl());
                break;
            case CTShareTypeWeixinFriend:
            case CTShareTypeSMS:
            case CTShareTypeSinaWeibo:
            case CTShareTypeQQ:
            case CTShareTypeQQZone:
            case CTShareTypeCopy:
            case CTShareTypeEmail:
            case CTShareTypeOSMore:
            default:
                CTShareModel = new CTShareModel(getShareTitle(mDistrictName), content,
                        shareURL, GSStrategyBus.getInstance().getShareImageUrl());
                break;
        }

        return CTShareModel;
    }

    private String getShareTitle(String name) {
        return name + "口袋攻略";
    }

    private String getShareContent(String name) {
        return "干货，旅行达人教你玩转" + name + "！旅行带上“口袋攻略”就够了！";
    }

    private String getShareURl() {
        return GSH5Url.urlStart + "webapp/you/guides/" + mDistrictId + ".html";
    }

    /**
     * 分享
     */
    public void doShare() {
        // Shares under the current PageCode, which showData sets to the domestic or international
        // value. The result listener does nothing, so share outcomes are ignored.
        if (Checker.isFastDoubleClick()) {
            return;
        }
        TraceUtil.write("c_share");
        CTShare CTShare = new CTShare(mActivity, PageCode);
        CTShare.CTShareResultListener mCTShareResultListener = new CTShare.CTShareResultListener() {

            @Override
            public void onShareResultBlock(
                    CTShare.CTShareResult result, CTShare.CTShareType type, String error) {
            }
        };
        CTShare.doCustomShare(mShareDateSourceListener, mCTShareResultListener);

    }



    /**
     * 本类需要手动控制注册和注销事件
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Checks only the two external-storage permissions. Missing ones are requested through the
     * dispatcher with this fragment as listener; with both held, the service connection is made at
     * once, and its callback stores the download util before initWithData so later clicks can
     * start downloads.
     */
    public void checkCameraAndStoragePermissionAndStartTakingPhoto() {
        List<String> permissions = new ArrayList<>();
        filterPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, permissions);
        filterPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions);

        if (permissions.size() > 0) {
            PermissionsDispatcher.checkPermissionsByFragment(this, REQUEST_CODE_ASK_MISS_PERMISSIONS, this, permissions.toArray(new String[permissions.size()]));
        } else {
            mLoadingLayout.showLoadingView();
            mConnUtil = new GSStrategyserviceConnUtil(mActivity, new GSStrategyserviceConnUtil.DownServiceCallback() {
                @Override
                public void serviceCallback(GSJsonFileDownloadUtil util) {
                    mDownloadUtil = util;
                    initWithData();
                }
            });
        }

    }

    /**
     * 将没有获取到的权限加入到请求列表
     *
     * @param permissionName
     * @param list
     */
    private void filterPermissions(String permissionName, List<String> list) {
        // Adds the permission only when it is not already held, so the request holds only what is
        // missing.
        if (!PermissionUtils.hasSelfPermissions(getActivity(), permissionName)) {
            list.add(permissionName);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only storage permissions are checked; any denied one shows a toast and finishes the
        // activity, otherwise startup runs as in the already-granted path. The request code is not
        // checked, and null or empty arrays only reach super.
        if (permissions != null && permissions.length > 0) {

            boolean granted = true;
            for (int i = 0; i < permissions.length; i++) {
                String permissionName = permissions[i];
                if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissionName) || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionName)) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        //读写权限被拒绝
                        granted = false;
                    }
                }
            }

            if (!granted) {
                Toast.makeText(getActivity(), "SD卡读写权限未开启!", Toast.LENGTH_SHORT).show();
                finishCurrentActivity();
            } else {
                mLoadingLayout.showLoadingView();
                mConnUtil = new GSStrategyserviceConnUtil(mActivity, new GSStrategyserviceConnUtil.DownServiceCallback() {
                    @Override
                    public void serviceCallback(GSJsonFileDownloadUtil util) {
                        mDownloadUtil = util;
                        initWithData();
                    }
                });

            }

        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Grant and denial are handled in onRequestPermissionsResult, so this listener and the denied
     * one below do nothing.
     */
    @Override
    public void onPermissionsGranted(int requestCode, int[] grantResults, String... permissions) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, int[] grantResults, String... permissions) {

    }


    @Override
    public void onShowRequestPermissionRationale(int requestCode, boolean canGoOn, String... permissions) {
        // Requests the same permissions again with the same code without showing any rationale;
        // canGoOn is not read.
        if (permissions != null && permissions.length > 0) {
            PermissionsDispatcher.requestPermissionsByFragment(this, requestCode, permissions);
        }
    }

    /**
     * Errors from the permission dispatcher are ignored.
     */
    @Override
    public void onPermissionsError(int requestCode, int[] grantResults, String title, String... permissions) {

    }

}
