/*
 * Runs guide downloads on a cached thread pool and keeps their state in two static maps keyed by
 * guide id: mTaskMap holds the running model, and RUNS holds the Runnable that owns it. A download
 * fetches the guide JSON, checks that it parses as an array, fills in a missing hash, writes the
 * file, then fetches the pictures while reporting progress. Pausing only removes the model from
 * mTaskMap; the worker notices through isCurrent at its next check and stops without writing a
 * status. Every status change is saved to the guide record and posted on EventBus, and all map and
 * status updates happen under LOCK.
 */
package ctrip.android.destination.strategy.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ctrip.android.destination.strategy.download.GSStrategyModel.GSStrategyDownLoadStatus;
import ctrip.android.destination.strategy.util.GSStrategyUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound service of the contents screen's downloads: a guide's JSON file (model.JsonUrl) and the
 * pictures it names. Each step posts the model on EventBus; the record is GSStrategyUtil.GUIDE_RECORD.
 */
public class GSPicDownLoadService extends Service {

    /** Running downloads by cyDestinationId. */
    public static final Map<Long, GSStrategyModel> mTaskMap = new ConcurrentHashMap<>();
    /** The run that owns each running download: a paused run stays stopped when its model is started again. */
    private static final Map<Long, Runnable> RUNS = new ConcurrentHashMap<>();

    /**
     * Cached pool: each started download gets a thread, reused once idle, with no limit on how
     * many run at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Guards the check-then-update of both maps together with the model's status, so a pause and a
     * finishing worker cannot both write a status.
     */
    private static final Object LOCK = new Object();

    private final DownloadBinder binder = new DownloadBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static class DownloadBinder extends Binder {

        /**
         * The Runnable passes itself as the owner token. A later startTask for the same guide
         * registers a new token, so an older, paused worker that is still running sees isCurrent
         * false and stops.
         */
        public void startTask(final GSStrategyModel model) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    download(model, this);
                }
            };
            synchronized (LOCK) {
                // A guide that is already running is ignored; its model is neither reset nor
                // posted again.
                if (mTaskMap.containsKey(model.cyDestinationId)) {
                    return;
                }
                model.downLoadStatus = GSStrategyDownLoadStatus.isDownLoading;
                model.hasAlreadyDownLoad = true;
                mTaskMap.put(model.cyDestinationId, model);
                RUNS.put(model.cyDestinationId, run);
                // Saved before the event is posted and the worker starts, so any listener reading
                // the record sees isDownLoading.
                GSStrategyUtil.saveModel(GSStrategyUtil.GUIDE_RECORD, model);
            }
            EventBus.getDefault().post(model);
            // Executed outside the lock, so the worker may start before or after listeners receive
            // the event.
            EXECUTOR.execute(run);
        }

        public void pauseTask(long id) {
            GSStrategyModel model;
            synchronized (LOCK) {
                // Removing the model from mTaskMap is what stops the worker; RUNS keeps its entry
                // until the next startTask replaces it.
                model = mTaskMap.remove(id);
                if (model == null) {
                    return;
                }
                model.downLoadStatus = GSStrategyDownLoadStatus.Pause;
                GSStrategyUtil.saveModel(GSStrategyUtil.GUIDE_RECORD, model);
            }
            EventBus.getDefault().post(model);
        }

        public void removeTask(long id) {
            // Drops the running entry without saving or posting, so the record keeps its last
            // saved status and the worker stops at its next isCurrent check.
            mTaskMap.remove(id);
        }

        /** Running status, else the stored one; never null. */
        public GSStrategyDownLoadStatus getStatus(long id) {
            GSStrategyModel running = mTaskMap.get(id);
            if (running != null) {
                return running.downLoadStatus;
            }
            GSStrategyModel stored = GSStrategyUtil.findModel(GSStrategyUtil.GUIDE_RECORD, id);
            if (stored == null) {
                return GSStrategyDownLoadStatus.ReadyToLoad;
            }
            // Only a stored AllDownLoad at progress 100 counts as complete; any other stored
            // state, including isDownLoading left by an ended process, reports Pause.
            if (stored.downLoadStatus == GSStrategyDownLoadStatus.AllDownLoad && stored.progress == 100) {
                return GSStrategyDownLoadStatus.AllDownLoad;
            }
            return GSStrategyDownLoadStatus.Pause;
        }
    }

    private static boolean isCurrent(GSStrategyModel model, Runnable run) {
        // Compares by identity, so both this exact model object and this exact Runnable must still
        // be registered.
        return mTaskMap.get(model.cyDestinationId) == model && RUNS.get(model.cyDestinationId) == run;
    }

    private static void download(GSStrategyModel model, Runnable run) {
        String id = String.valueOf(model.cyDestinationId);
        try {
            String text = GSStrategyUtil.getText(model.JsonUrl);
            // Parsed only to reject text that is not a JSON array; a failure goes to the catch and
            // marks the guide paused.
            new org.json.JSONArray(text);
            if (model.JsonHash == null || model.JsonHash.isEmpty()) {
                // A hash is fetched only when the model has none, null or empty.
                model.JsonHash = GSStrategyUtil.fetchHash(model.cyDestinationId);
            }
            // Checked before writing, so a guide paused during the fetch gets no new file.
            if (!isCurrent(model, run)) {
                return;
            }
            GSStrategyUtil.writeText(GSStrategyUtil.getJsonFile(id, model.JsonUrl), text);
            if (!GSStrategyUtil.downloadPictures(text, new GSStrategyUtil.PictureSteps() {
                @Override
                public boolean onStep(int done, int total) {
                    // Percent of pictures done by integer division, e.g. 7 of 20 gives 35.
                    step(model, run, done * 100 / total);
                    // Reports to downloadPictures whether this run still owns the download.
                    return isCurrent(model, run);
                }
            })) {
                // On false the run ends without touching the status or the record.
                return;
            }
            // Finishing is rechecked under the lock, so a pause that arrives at the end wins and
            // the guide is not marked complete.
            synchronized (LOCK) {
                if (!isCurrent(model, run)) {
                    return;
                }
                // Progress 100 together with AllDownLoad is exactly what getStatus treats as
                // complete.
                model.progress = 100;
                model.isNeedUpdate = false;
                model.downLoadStatus = GSStrategyDownLoadStatus.AllDownLoad;
                GSStrategyUtil.saveModel(GSStrategyUtil.GUIDE_RECORD, model);
                mTaskMap.remove(model.cyDestinationId);
            }
            EventBus.getDefault().post(model);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure in a run that is no longer current is dropped; otherwise the guide is
            // saved as paused so it can be started again.
            synchronized (LOCK) {
                if (!isCurrent(model, run)) {
                    return;
                }
                model.downLoadStatus = GSStrategyDownLoadStatus.Pause;
                GSStrategyUtil.saveModel(GSStrategyUtil.GUIDE_RECORD, model);
                mTaskMap.remove(model.cyDestinationId);
            }
            EventBus.getDefault().post(model);
        }
    }

    private static void step(GSStrategyModel model, Runnable run, int progress) {
        synchronized (LOCK) {
            if (!isCurrent(model, run)) {
                return;
            }
            // Capped at 99 so that only the finishing step ever records 100, e.g. a last picture
            // step giving 100 is stored as 99.
            model.progress = Math.min(99, progress);
            GSStrategyUtil.saveModel(GSStrategyUtil.GUIDE_RECORD, model);
        }
        EventBus.getDefault().post(model);
    }
}
