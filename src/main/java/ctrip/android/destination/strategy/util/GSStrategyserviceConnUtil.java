/*
 * Binds the picture download service as soon as it is constructed and keeps the service's binder
 * in a field. The connection callbacks set that field and clear it again. When the service
 * connects, the caller's callback receives a GSJsonFileDownloadUtil that wraps the binder. Until
 * then, and after a disconnect, status queries go to a newly created DownloadBinder and pause
 * requests are dropped.
 */
package ctrip.android.destination.strategy.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import ctrip.android.destination.strategy.download.GSPicDownLoadService;
import ctrip.android.destination.strategy.download.GSStrategyModel;

/**
 * Binds GSPicDownLoadService and hands a GSJsonFileDownloadUtil back once it is bound.
 */
public class GSStrategyserviceConnUtil {

    public interface DownServiceCallback {
        void serviceCallback(GSJsonFileDownloadUtil util);
    }

    private GSPicDownLoadService.DownloadBinder binder;

    public GSStrategyserviceConnUtil(final Context context, final DownServiceCallback callback) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast succeeds only when the bound service hands back its DownloadBinder. The
                // field is set before the callback runs, so getBinder and the other methods
                // already see it while the callback uses them.
                binder = (GSPicDownLoadService.DownloadBinder) service;
                if (callback != null) {
                    callback.serviceCallback(new GSJsonFileDownloadUtil(binder, context));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared on disconnect, so the status and pause methods take their no-binder
                // paths until a reconnect sets the field again.
                binder = null;
            }
        };
        // Binding starts inside the constructor, so the callback can arrive at any later point.
        // BIND_AUTO_CREATE creates the service if it is not already running.
        context.bindService(new Intent(context, GSPicDownLoadService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public GSPicDownLoadService.DownloadBinder getBinder() {
        return binder;
    }

    public GSStrategyModel.GSStrategyDownLoadStatus getDownLoadStatus(long id) {
        if (binder != null) {
            return binder.getStatus(id);
        }
        // With no bound binder, the status comes from a new DownloadBinder instead of the
        // connected one.
        return new GSPicDownLoadService.DownloadBinder().getStatus(id);
    }

    public void pauseTaskModelById(int id) {
        // Before connection the pause request is dropped, not queued for later.
        if (binder != null) {
            binder.pauseTask(id);
        }
    }
}
