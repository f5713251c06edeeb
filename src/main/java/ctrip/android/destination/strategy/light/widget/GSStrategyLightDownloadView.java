/*
 * Shows a tappable download control for a guide and drives a small status machine from taps. The
 * view stays hidden until show() sets a status, and setStatus() both records the status and swaps
 * the title, icon, size text and progress bar to match it. For download or update, a tap first
 * runs the network and storage checks in checkConditionIsOk(), then calls the matching
 * OnBehaviorListener method and moves to the next status. The owner feeds progress through
 * setMax(), updateProgress() and updateSize(), and finishes with processDownloadSuccess() or
 * hide().
 */
package ctrip.android.destination.strategy.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ctrip.android.basebusiness.utils.CommonUtil;
import ctrip.android.destination.strategy.R;
import ctrip.android.destination.view.gshome.mvp.util.GSDeviceUtil;
import ctrip.android.destination.view.support.Checker;
import ctrip.android.destination.view.support.handler.WeakHandler;
import ctrip.android.destination.view.util.DialogUtil;
import ctrip.android.destination.view.util.GSNetworkStateChecker;
import ctrip.android.destination.view.util.TraceUtil;
import ctrip.foundation.util.LogUtil;

/**
 * 下载攻略的进度视图
 */
public class GSStrategyLightDownloadView extends FrameLayout {


    /**
     * Children of the inflated layout, looked up once in the constructor and then changed only by
     * setStatus() and the update methods.
     */
    private TextView sizeTV, titleTV;
    private ImageView iconIV;
    private ProgressBar progressBar;
    /**
     * Starts at STATUS_CAN_BE_DOWNLOAD. Taps move DOWNLOAD or UPDATE to PAUSE once the checks
     * pass, PAUSE to RESUME, and RESUME back to PAUSE. Taps in SUCCESS or any other value do
     * nothing.
     */
    private int currentStatus = STATUS_CAN_BE_DOWNLOAD;
    /**
     * Status codes accepted by show(); setStatus() draws any value outside 0 to 4 like
     * STATUS_CAN_BE_DOWNLOAD, but taps then do nothing because the click switch falls to its
     * default.
     */
    public static final int STATUS_CAN_BE_DOWNLOAD = 0;
    public static final int STATUS_CAN_BE_UPDATE = 1;
    public static final int STATUS_CAN_BE_PAUSE = 2;
    public static final int STATUS_CAN_BE_RESUME = 3;
    public static final int STATUS_DOWNLOAD_SUCCESS = 4;

    /**
     * 处理下载行为的listener
     */
    private OnBehaviorListener onBehaviorListener;

    /**
     * Result of checkConditionIsOk(): onSuccess only when the network is up, any non-WiFi prompt
     * was accepted and more than 200 MB is free; onFailure otherwise, after a toast or a cancelled
     * dialog.
     */
    public interface OnCheckListener {
        public void onSuccess();

        public void onFailure();
    }

    public GSStrategyLightDownloadView(Context context) {
        this(context, null);
    }

    public GSStrategyLightDownloadView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this FrameLayout itself, so the children are found on this view
     * rather than on a separate root.
     */
    public GSStrategyLightDownloadView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.gs_strategy_light_download_layout, this);
        iconIV = (ImageView) findViewById(R.id.iconIV);
        titleTV = (TextView) findViewById(R.id.titleTV);
        sizeTV = (TextView) findViewById(R.id.sizeTV);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Drops taps that come too soon after the previous one, so a double tap cannot
                // fire two transitions.
                if (Checker.isFastDoubleClick()) {
                    return;
                }
                switch (currentStatus) {
                    case STATUS_CAN_BE_DOWNLOAD:
                    case STATUS_CAN_BE_UPDATE:
                        // Download and update share the check path; only the trace event and,
                        // later, the listener method differ.
                        if (currentStatus == STATUS_CAN_BE_DOWNLOAD) {
                            TraceUtil.write("c_download");
                        } else {
                            TraceUtil.write("c_update");
                        }
                        // 点击下载和更新的逻辑
                        checkConditionIsOk(context, new OnCheckListener() {
                            @Override
                            public void onSuccess() {
                                // This runs once the checks pass, which off WiFi is only after the
                                // dialog is confirmed, so currentStatus is read at that moment
                                // rather than at tap time. The status moves to pause even when no
                                // listener is set.
                                if (onBehaviorListener != null) {
                                    if (currentStatus == STATUS_CAN_BE_DOWNLOAD) {
                                        onBehaviorListener.doDownload();
                                    } else if (currentStatus == STATUS_CAN_BE_UPDATE) {

                                        onBehaviorListener.doUpdate();
                                    }

                                }
                                // 状态变化
                                setStatus(STATUS_CAN_BE_PAUSE);
                            }

                            // A failed check leaves currentStatus unchanged, so the next tap runs
                            // the checks again.
                            @Override
                            public void onFailure() {
                            }
                        });
                        break;
                    // Pause and resume need no checks; each tap flips between the two statuses and
                    // tells the listener.
                    case STATUS_CAN_BE_PAUSE:
                        TraceUtil.write("c_pause");
                        if (onBehaviorListener != null) {
                            onBehaviorListener.doPause();
                        }
                        // 状态变化
                        setStatus(STATUS_CAN_BE_RESUME);
                        break;
                    case STATUS_CAN_BE_RESUME:
                        TraceUtil.write("c_pause");
                        if (onBehaviorListener != null) {
                            onBehaviorListener.doResume();
                        }
                        // 状态变化
                        setStatus(STATUS_CAN_BE_PAUSE);
                        break;
                    default:

                        break;
                }
            }
        });

        // Starts hidden; show() or processDownloadSuccess() makes it visible.
        setVisibility(GONE);
    }

    /**
     * 监测条件是否满足
     */
    private void checkConditionIsOk(final Context context, final OnCheckListener listener) {
        // Three outcomes: no network shows a toast and fails; a connection other than WiFi asks
        // first through a dialog; WiFi goes straight to the storage check.
        if (GSNetworkStateChecker.checkNetworkState()) {
            if (!GSNetworkStateChecker.getNetType().equals("WIFI")) {
                //非WIFI提示
                DialogUtil.createTwoButtonDialog(context, "非WiFi网络下载攻略会消耗较多流量,确定要继续么？",

                        "是的,继续", "取消下载", false,
                        new DialogUtil.TwoButtonListener() {
                            @Override
                            public void onYes() {
                                // Storage is checked only after the user confirms, so cancelling
                                // never shows the free-space toast.
                                TraceUtil.write("c_yes");
                                //内存不足200M提示
                                if (isSDCardMemoryEnough(context)) {
                                    if (listener != null) {
                                        listener.onSuccess();
                                    }
                                } else {
                                    CommonUtil.showToast("内存不足200M，请清理手机内存后重新下载");
                                    if (listener != null) {
                                        listener.onFailure();
                                    }
                                }
                            }

                            @Override
                            public void onCancel() {
                                TraceUtil.write("c_no");
                                if (listener != null) {
                                    listener.onFailure();
                                }
                            }
                        }

                ).show();
            } else {
                //内存不足200M提示
                if (isSDCardMemoryEnough(context)) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    CommonUtil.showToast("内存不足200M，请清理手机内存后重新下载");
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            }
        } else {
            CommonUtil.showToast("网络异常，请稍后再尝试下载吧");
            if (listener != null) {
                listener.onFailure();
            }
        }
    }


    /**
     * sd卡剩余空间不大于200M的时候 返回false
     */
    public static boolean isSDCardMemoryEnough(Context c) {
        // Reads total and free bytes from GSDeviceUtil at indexes 0 and 1, converts free bytes to
        // MB by dividing by 1024 twice, and needs strictly more than 200 MB. For example
        // 209,715,200 bytes is exactly 200.0 MB and returns false, while 210,000,000 bytes is
        // about 200.27 MB and returns true.
        GSDeviceUtil deviceUtil = new GSDeviceUtil();
        long[] sdcardMemory = deviceUtil.getSDCardMemory();
        LogUtil.d("jordan", "sdcardMemory total:" + ((sdcardMemory[0] / 1024.0) / 1024.0) + "MB");
        LogUtil.d("jordan", "sdcardMemory 剩余:" + ((sdcardMemory[1] / 1024.0) / 1024.0) + "MB");
        if (((sdcardMemory[1] / 1024.0) / 1024.0) > 200.0) {
            return true;
        }
        return false;
    }


    /**
     * 设置处理下载事件的listener
     */
    public void setOnBehaviorListener(OnBehaviorListener onBehaviorListener) {
        // With a null listener, taps still change the display but start nothing.
        this.onBehaviorListener = onBehaviorListener;
    }

    /**
     * 显示视图并设置状态
     */
    public void show(int status) {
        // Showing does not keep the current status; the passed status replaces whatever taps had
        // set.
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        setStatus(status);
    }


    /**
     * The only place currentStatus is written, so the stored status and the displayed state stay
     * in step. Size text shows only for download and update, and the progress bar only for pause
     * and resume.
     */
    private void setStatus(int status) {
        currentStatus = status;
        switch (currentStatus) {
            case STATUS_CAN_BE_PAUSE:
                sizeTV.setVisibility(GONE);
                titleTV.setText("暂停下载");
                iconIV.setImageResource(R.drawable.gs_strategy_light_download_pause);
                progressBar.setVisibility(VISIBLE);
                break;
            case STATUS_CAN_BE_UPDATE:
                sizeTV.setVisibility(VISIBLE);
                titleTV.setText("更新");
                iconIV.setImageResource(R.drawable.gs_strategy_light_download_update);
                progressBar.setVisibility(GONE);
                break;
            case STATUS_CAN_BE_RESUME:
                sizeTV.setVisibility(GONE);
                titleTV.setText("继续下载");
                iconIV.setImageResource(R.drawable.gs_strategy_light_download_resume);
                progressBar.setVisibility(VISIBLE);
                break;
            case STATUS_DOWNLOAD_SUCCESS:
                sizeTV.setVisibility(GONE);
                titleTV.setText("下载成功");
                iconIV.setImageResource(R.drawable.gs_strategy_light_download_success);
                progressBar.setVisibility(GONE);
                break;
            case STATUS_CAN_BE_DOWNLOAD:
            default:
                sizeTV.setVisibility(VISIBLE);
                titleTV.setText("下载到本地");
                iconIV.setImageResource(R.drawable.gs_strategy_light_download_download);
                progressBar.setVisibility(GONE);
                break;
        }
    }

    /**
     * 隐藏views
     */
    public void hide() {
        if (getVisibility() != GONE) {
            setVisibility(GONE);
        }
    }

    /**
     * 下载完成时处理
     */
    public void processDownloadSuccess(WeakHandler mHandler) {
        // 显示下载成功3秒钟
        if (mHandler != null) {
            setVisibility(VISIBLE);
            setStatus(STATUS_DOWNLOAD_SUCCESS);
            // The delayed hide is posted on the caller's handler and nothing cancels it, so a
            // show() within the 3000 ms is still hidden when it fires.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setVisibility(GONE);
                }
            }, 3000L);
        } else {
            // Without a handler there is nothing to time the success state, so the view hides at
            // once.
            setVisibility(GONE);

        }
    }

    /**
     * 更新文件的大小的文字
     */
    public synchronized void updateSize(String size) {
        sizeTV.setText(size);
    }

    /**
     * 更新进度条的进度
     */
    public synchronized void updateProgress(int progress) {
        // Primary and secondary progress get the same value, so both advance together on the scale
        // set by setMax().
        progressBar.setProgress(progress);
        progressBar.setSecondaryProgress(progress);
    }

    /**
     * 更新进度条的最大值
     */
    public synchronized void setMax(int max) {
        // Call before updateProgress() so progress values map onto the intended range.
        progressBar.setMax(max);
    }

    /**
     * 处理更新下载的接口
     */
    public interface OnBehaviorListener {

        /**
         * 做下载
         */
        public void doDownload();

        /**
         * 做更新
         */
        public void doUpdate();

        /**
         * 做暂停
         */
        public void doPause();

        /**
         * 做继续
         */
        public void doResume();
    }
}
