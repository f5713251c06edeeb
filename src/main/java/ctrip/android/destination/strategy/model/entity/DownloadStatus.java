/*
 * Translates a strategy model's download state into the four states used by the entity layer.
 */
package ctrip.android.destination.strategy.model.entity;

import ctrip.android.destination.strategy.download.GSStrategyModel;

public enum DownloadStatus {
    Has_Downloaded, Not_DownLoaded, Pause_Download, Downloading;

    public static DownloadStatus parse(GSStrategyModel.GSStrategyDownLoadStatus status) {
        // Any status that no case matches falls to the default branch and keeps this value, so it
        // reads as fully downloaded. A null status throws at the switch.
        DownloadStatus downloadStatus = DownloadStatus.Has_Downloaded;
        switch (status) {
            case ReadyToLoad:
                downloadStatus = DownloadStatus.Not_DownLoaded;
                break;
            case isDownLoading:
                downloadStatus = DownloadStatus.Downloading;
                break;
            case Pause:
                downloadStatus = DownloadStatus.Pause_Download;
                break;
            case AllDownLoad:
                downloadStatus = DownloadStatus.Has_Downloaded;
                break;
            // Canceled maps to Pause_Download, the same as Pause.
            case Canceled:
                downloadStatus = DownloadStatus.Pause_Download;
                break;
            default:
                break;
        }
        return downloadStatus;
    }
}
