/*
 * Thin wrapper over the service binder: both methods pass straight through to it, so the binder
 * must be non-null before either is called.
 */
package ctrip.android.destination.strategy.util;

import android.content.Context;

import ctrip.android.destination.strategy.download.GSPicDownLoadService;
import ctrip.android.destination.strategy.download.GSStrategyModel;

/**
 * The contents screen's download of a guide through the bound GSPicDownLoadService.
 */
public class GSJsonFileDownloadUtil {

    private final GSPicDownLoadService.DownloadBinder binder;

    public GSJsonFileDownloadUtil(GSPicDownLoadService.DownloadBinder binder, Context context) {
        this.binder = binder;
    }

    /** Downloads the model's JsonUrl file and its pictures; progress comes as the model on EventBus. */
    public void startDownload(GSStrategyModel model) {
        binder.startTask(model);
    }

    /** Stops the guide's running download and forgets it. */
    public void removeTaskById(long id) {
        binder.removeTask(id);
    }
}
