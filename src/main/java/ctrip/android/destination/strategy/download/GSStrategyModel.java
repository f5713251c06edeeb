/*
 * Mutable state of one guide, shared by the list, the contents screen and the downloader;
 * GSPicDownLoadService changes its status and progress and saves the whole model to the guide
 * record.
 */
package ctrip.android.destination.strategy.download;

import java.io.Serializable;

/**
 * One guide as the list, the contents screen and the downloads see it.
 */
public class GSStrategyModel implements Serializable {

    public enum GSStrategyDownLoadStatus {
        ReadyToLoad, isDownLoading, Pause, AllDownLoad, Canceled
    }

    public long cyDestinationId;
    /**
     * Percent 0 to 100; the downloader keeps it at 99 or below until the download completes.
     */
    public int progress;
    public String JsonHash = "";
    public String JsonUrl = "";
    public String ImageUrl = "";
    public String NameZhCn = "";
    public String NameEn = "";
    public String wikiSize = "";
    public boolean isNew;
    public int viewType;
    public String parentDistrictName = "";
    public boolean hasAlreadyDownLoad;
    public boolean isNeedUpdate;
    /**
     * Starts as ReadyToLoad until a download changes it.
     */
    public GSStrategyDownLoadStatus downLoadStatus = GSStrategyDownLoadStatus.ReadyToLoad;
    public String downLoadDate = "";
}
