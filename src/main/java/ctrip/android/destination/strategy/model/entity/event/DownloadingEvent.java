/*
 * Turns a posted GSStrategyModel into a status and a progress via parse, which always returns an
 * event; with a null model or a null status both fields keep their defaults, null and 0.
 */
package ctrip.android.destination.strategy.model.entity.event;

import ctrip.android.destination.strategy.download.GSStrategyModel;
import ctrip.android.destination.strategy.model.entity.DownloadStatus;

/**
 * The contents screen's view of a download step posted as a GSStrategyModel.
 */
public class DownloadingEvent {
    public DownloadStatus downloadStatus;
    public int progress;

    /**
     * Progress is copied only when the status is known, so an event with a null status always
     * carries progress 0.
     */
    public static DownloadingEvent parse(GSStrategyModel model) {
        DownloadingEvent event = new DownloadingEvent();
        if (model != null && model.downLoadStatus != null) {
            event.downloadStatus = DownloadStatus.parse(model.downLoadStatus);
            event.progress = model.progress;
        }
        return event;
    }

    @Override
    public String toString() {
        return "DownloadingEvent{downloadStatus=" + downloadStatus + ", progress=" + progress + "}";
    }
}
