/*
 * Small independent helpers for the strategy pages. One asks the Retroload singleton whether a
 * guide is downloaded, and one builds the guide's download URL from its id and the current network
 * environment. One reads a whole text file as UTF-8, and one scrolls an AbsListView so that a
 * position ends up at the top.
 */
package ctrip.android.destination.strategy.light.util;

import android.widget.AbsListView;

import ctrip.android.basebusiness.env.Env;
import ctrip.android.destination.strategy.newdownload.Retroload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class GSStrategyLightUtil {
    // 这个攻略在设备上是否有
    public static boolean isStrategyAlreadyDownload(int strategyId) {
        // Only a status of 1 counts as present on the device; any other status returns false.
        return Retroload.getInstance().traceBookStatus(String.valueOf(strategyId)).status == 1;
    }

    public static String getDownloadPageUrl(int id) {
        // Locale.US keeps the digits ASCII on any device locale; for example, id 42 gives
        // "Pocket/New/Json/s_42.txt".
        String path = String.format(Locale.US, "Pocket/New/Json/s_%d.txt", id);

        String out;
        // FAT and UAT each map to a fixed test host, and every other environment falls to the
        // default host.
        switch (Env.getNetworkEnvType()) {
            case FAT:
                out = "http://203.0.113.10/" + path;
                break;
            case UAT:
                out = "http://203.0.113.11/" + path;
                break;
            default:
                out = "http://strategy-download.example/" + path;
                break;
        }

        return out;
    }

    // 读取磁盘文件的文本
    static public String readTextFromFile(File file) {
        // Stays null when the file is null or missing, so callers can tell that case apart from an
        // empty file, which yields "".
        String textStr = null;
        if (file != null && file.exists()) {
            StringBuilder builder = new StringBuilder();
            InputStream is = null;
            BufferedReader br = null;

            try {
                is = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    // readLine drops line terminators and nothing is added back, so "a\nb" becomes
                    // "ab".
                    builder.append(line);
                }
                is.close();
                br.close();
            } catch (Exception e) {
                // On a read error the text gathered so far is still returned, so a partial file
                // looks like a short one.
                e.printStackTrace();
            } finally {
                // Closes the streams when an exception skipped the closes inside the try.
                try {
                    if (is != null) {
                        is.close();
                    }

                    if (br != null) {
                        br.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            textStr = builder.toString();
        }

        return textStr;
    }

    /**
     * Replaces any scroll listener already on the list, and clears it to null once the list goes
     * idle, so an earlier listener is not put back.
     */
    public static void smoothScrollToPositionFromTop(AbsListView absListView, final int position) {
        absListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Touch and fling states are ignored; the correction runs only after the first
                // scroll settles.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    return;
                }
                // The listener is removed before the corrective scroll, so that scroll's own idle
                // event cannot run this block again.
                absListView.setOnScrollListener(null);
                // 滚动停止后再滚一次并直接定位，确保到达目标位置
                absListView.smoothScrollToPositionFromTop(position, 0);
                absListView.setSelection(position);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


            }
        });
        absListView.smoothScrollToPositionFromTop(position, 0);

    }

}
