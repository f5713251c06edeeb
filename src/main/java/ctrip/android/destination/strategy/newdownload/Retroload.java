/*
 * One shared instance keeps a map of the running Worker per guide id, guarded by its own monitor,
 * which Worker also locks when it writes the record. startDownload marks the record as
 * downloading, registers a Worker and runs it on Worker's pool. Pause, cancel and delete remove
 * the Worker and set its state so it stops at its next check, and a Worker that ends by itself
 * calls finished. Each change posts a ProgressEvent so screens can follow it, and traceBookStatus
 * merges the running map with the saved record.
 */
package ctrip.android.destination.strategy.newdownload;

import ctrip.android.destination.strategy.GSStrategyBooksAdapter;
import ctrip.android.destination.strategy.download.GSStrategyModel;
import ctrip.android.destination.strategy.download.GSStrategyModel.GSStrategyDownLoadStatus;
import ctrip.android.destination.strategy.light.util.GSStrategyLightUtil;
import ctrip.android.destination.strategy.util.GSStrategyUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Whole-guide downloads of the list, the reader and the bus jobs. Each guide is recorded in
 * GSStrategyUtil.BOOK_RECORD and stored in GSStrategyUtil.getBookDirPath(id), its pictures in the
 * shared picture cache, so what was downloaded is found again after a new start.
 */
public class Retroload {

    private static final Retroload INSTANCE = new Retroload();

    /**
     * Guide id to its live Worker; an id is present only from startDownload until stop, deleteBook
     * or the Worker's own finished call, and the map is always used under this instance's lock.
     */
    private final Map<String, Worker> running = new HashMap<>();

    public static Retroload getInstance() {
        return INSTANCE;
    }

    public static class BookStatus {
        /** 0 not downloaded, 1 downloaded, 2 downloading, 3 paused. */
        public int status;
        /**
         * For a running guide these are picture counts; otherwise they are 100 and the saved
         * percent.
         */
        public int total;
        public int current;

        BookStatus(int status, int total, int current) {
            this.status = status;
            this.total = total;
            this.current = current;
        }
    }

    /** The guide's record, a new one when it has none. */
    GSStrategyModel record(String bookId) {
        // Throws NumberFormatException for an id that is not a number.
        GSStrategyModel model = GSStrategyUtil.findModel(GSStrategyUtil.BOOK_RECORD, Long.parseLong(bookId));
        if (model == null) {
            model = new GSStrategyModel();
            model.cyDestinationId = Long.parseLong(bookId);
        }
        // Set on every returned record, found or fresh, before any caller saves it.
        model.hasAlreadyDownLoad = true;
        model.viewType = GSStrategyBooksAdapter.BOOK_TYPE;
        return model;
    }

    /**
     * Removes the entry only if it is still this worker: after a pause and a new start the map
     * holds a newer Worker, which the old one ending must not drop.
     */
    synchronized void finished(Worker worker) {
        if (running.get(worker.bookId) == worker) {
            running.remove(worker.bookId);
        }
    }

    /** Starts (or continues: stored pictures are kept) the guide's download. */
    public void startDownload(String bookId) throws Exception {
        Worker worker;
        synchronized (this) {
            // A guide already running is left alone: a second call neither restarts nor posts
            // anything.
            if (running.containsKey(bookId)) {
                return;
            }
            GSStrategyModel model = record(bookId);
            // A finished guide started again restarts its percent from 0, while a paused one keeps
            // its percent.
            if (model.downLoadStatus == GSStrategyDownLoadStatus.AllDownLoad) {
                model.progress = 0;
            }
            model.downLoadStatus = GSStrategyDownLoadStatus.isDownLoading;
            // Saved before the Worker runs, so the record already says downloading when the first
            // event goes out.
            GSStrategyUtil.saveModel(GSStrategyUtil.BOOK_RECORD, model);
            worker = new Worker(bookId);
            running.put(bookId, worker);
        }
        // Posted outside the lock; the percent is read back from the record just saved and clamped
        // at 0, so a resumed guide shows e.g. 40 at once.
        EventBus.getDefault().post(new ProgressEvent(bookId, ProgressEvent.PROGRESS, 100, Math.max(0, record(bookId).progress)));
        Worker.EXECUTOR.execute(worker);
    }

    /**
     * Same as startDownload, except that its exception is printed instead of thrown.
     */
    public void resumeDownload(String bookId) {
        try {
            startDownload(bookId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pauseDownload(String bookId) {
        stop(bookId, Worker.PAUSE, GSStrategyDownLoadStatus.Pause, ProgressEvent.PAUSED);
    }

    public void cancelDownload(String bookId) {
        stop(bookId, Worker.CANCEL, GSStrategyDownLoadStatus.Canceled, ProgressEvent.CANCELLED);
    }

    /**
     * The Worker's state is set under the lock, so it sees the change at its next stopped() check
     * and skips its own saves. A complete record keeps AllDownLoad; any other gets the given
     * status. The event is posted even when nothing was running, with percent 0 when there is no
     * record.
     */
    private void stop(String bookId, int state, GSStrategyDownLoadStatus status, int event) {
        GSStrategyModel model;
        synchronized (this) {
            Worker worker = running.remove(bookId);
            if (worker != null) {
                worker.state = state;
            }
            model = GSStrategyUtil.findModel(GSStrategyUtil.BOOK_RECORD, Long.parseLong(bookId));
            if (model != null && model.downLoadStatus != GSStrategyDownLoadStatus.AllDownLoad) {
                model.downLoadStatus = status;
                GSStrategyUtil.saveModel(GSStrategyUtil.BOOK_RECORD, model);
            }
        }
        EventBus.getDefault().post(new ProgressEvent(bookId, event, 100, model == null ? 0 : model.progress));
    }

    /** Pauses every running download and gives back their ids. */
    public Set<String> handleWifiToGprs() {
        // Ids are copied under the lock first because pauseDownload removes them from running and
        // takes the lock itself.
        Set<String> ids;
        synchronized (this) {
            ids = new HashSet<>(running.keySet());
        }
        for (String id : ids) {
            pauseDownload(id);
        }
        return ids;
    }

    /** Removes the guide's files, pictures and record. */
    public void deleteBook(String bookId) {
        // The book text is read before its folder is deleted because deletePictures needs it to
        // find the guide's picture urls. A bare model carrying only the id is enough to remove the
        // record, and READY is posted afterwards so screens show the guide as not downloaded.
        GSStrategyModel model;
        synchronized (this) {
            Worker worker = running.remove(bookId);
            if (worker != null) {
                worker.state = Worker.CANCEL;
            }
            String book = getBookStringByContent(bookId);
            GSStrategyUtil.delFolder(GSStrategyUtil.getBookDirPath(bookId));
            model = new GSStrategyModel();
            model.cyDestinationId = Long.parseLong(bookId);
            GSStrategyUtil.deletePictures(book, GSStrategyUtil.BOOK_RECORD, model.cyDestinationId);
            GSStrategyUtil.removeModelFromJsonFile(GSStrategyUtil.getGuideRootPath(), GSStrategyUtil.BOOK_RECORD, model);
        }
        EventBus.getDefault().post(new ProgressEvent(bookId, ProgressEvent.READY, 100, 0));
    }

    /** Never null: status 0 when the guide is unknown. */
    public synchronized BookStatus traceBookStatus(String bookId) {
        Worker worker = running.get(bookId);
        if (worker != null) {
            return new BookStatus(2, worker.total, worker.current);
        }
        GSStrategyModel model = GSStrategyUtil.findModel(GSStrategyUtil.BOOK_RECORD, Long.parseLong(bookId));
        if (model == null) {
            return new BookStatus(0, 0, 0);
        }
        // Counts as complete only when the record says so and the book file still exists; a
        // complete record whose file is gone falls through to status 3 with its saved percent.
        if (model.downLoadStatus == GSStrategyDownLoadStatus.AllDownLoad
                && GSStrategyUtil.getBookFile(bookId).isFile()) {
            return new BookStatus(1, 100, 100);
        }
        // Any other record, failed and cancelled ones included, reads as paused.
        return new BookStatus(3, 100, Math.max(0, model.progress));
    }

    /** The stored book text, null when the guide is not stored. */
    public String getBookStringByContent(String bookId) {
        return GSStrategyLightUtil.readTextFromFile(GSStrategyUtil.getBookFile(bookId));
    }
}
