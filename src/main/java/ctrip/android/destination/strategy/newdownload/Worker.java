/*
 * Each instance downloads one guide on the shared cached pool. It asks for the catalogue, fetches
 * the hash and the book text, stores the text, then downloads the pictures while saving and
 * posting progress. Retroload stops it by setting state; every save first takes Retroload's lock
 * and checks stopped(), so a late step never overwrites a paused, cancelled or deleted guide's
 * record. Success stores the hash and AllDownLoad, failure stores Pause, and both then call
 * Retroload.finished. retrieveBookInfo is a separate static check of the stored hash against the
 * server's.
 */
package ctrip.android.destination.strategy.newdownload;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.destination.sender.destination.help.DateHelper;
import ctrip.android.destination.strategy.download.GSStrategyModel;
import ctrip.android.destination.strategy.download.GSStrategyModel.GSStrategyDownLoadStatus;
import ctrip.android.destination.strategy.newdownload.callback.BookStatusCallback;
import ctrip.android.destination.strategy.util.GSStrategyUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one guide for Retroload (catalogue, whole book, its pictures) on a background
 * thread, and asks the server for a guide's current hash.
 */
public class Worker implements Runnable {

    /**
     * Unbounded pool shared with Retroload: one thread per running guide and one per hash check.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Delivers the BookStatusCallback answers on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Values of state; a worker starts at RUN until Retroload sets PAUSE or CANCEL.
     */
    static final int RUN = 0;
    static final int PAUSE = 1;
    static final int CANCEL = 3;

    final String bookId;
    /**
     * Written on Retroload's threads and read on this one, hence volatile; it is never set back to
     * RUN, so a stopped worker stays stopped and a resume creates a new one.
     */
    volatile int state = RUN;
    /**
     * Picture counts from the latest step, also read by traceBookStatus; before the first step
     * they read 1 and 0.
     */
    volatile int total = 1;
    volatile int current = 0;

    Worker(String bookId) {
        this.bookId = bookId;
    }

    private boolean stopped() {
        return state != RUN;
    }

    @Override
    public void run() {
        long id = Long.parseLong(bookId);
        // The saved record, or a fresh one; it is changed only on this thread and written back
        // only under the lock.
        GSStrategyModel model = Retroload.getInstance().record(bookId);
        // Tells the failure event whether the book text reached storage: FAILED if so,
        // FAILED_START if not.
        boolean stored = false;
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("districtId", id);
            // Catalogue request by district id; a missing catalogue or an empty downloadUrl is
            // treated as a failure.
            JSONObject catalogue = JSON.parseObject(GSStrategyUtil.postJson("/getnewpocketbooktag", params));
            String downloadUrl = catalogue == null ? null : catalogue.getString("downloadUrl");
            if (downloadUrl == null || downloadUrl.isEmpty()) {
                throw new IOException("no book " + bookId);
            }
            String hash = GSStrategyUtil.fetchHash(id);
            String book = GSStrategyUtil.getText(downloadUrl);
            // First stop check, after the slow fetches and before anything is written, so nothing
            // is stored for a guide stopped during them.
            if (stopped()) {
                return;
            }
            GSStrategyUtil.writeText(GSStrategyUtil.getBookFile(bookId), book);
            stored = true;
            model.JsonUrl = downloadUrl;
            model.NameZhCn = nonNull(catalogue.getString("districtName"));
            model.ImageUrl = nonNull(catalogue.getString("shareImageUrl"));
            // totalSize is read as a long, 0 when absent, and stored as a formatted size.
            model.wikiSize = GSStrategyUtil.formatSize(catalogue.getLongValue("totalSize"));

            // Returning !stopped() from each step lets a pause or cancel end the picture loop
            // between pictures.
            if (!GSStrategyUtil.downloadPictures(book, new GSStrategyUtil.PictureSteps() {
                @Override
                public boolean onStep(int done, int all) {
                    total = all;
                    current = done;
                    progress(model);
                    return !stopped();
                }
            })) {
                return;
            }
            // The stop check and the save share Retroload's lock with stop(), so a pause cannot
            // land between them and then be overwritten by AllDownLoad.
            synchronized (Retroload.getInstance()) {
                if (stopped()) {
                    return;
                }
                model.progress = 100;
                model.JsonHash = hash;
                model.isNeedUpdate = false;
                model.downLoadStatus = GSStrategyDownLoadStatus.AllDownLoad;
                model.downLoadDate = DateHelper.getCurrentFormatDateStr();
                GSStrategyUtil.saveModel(GSStrategyUtil.BOOK_RECORD, model);
                Retroload.getInstance().finished(this);
            }
            // DONE carries the last picture counts, both equal to total.
            EventBus.getDefault().post(new ProgressEvent(bookId, ProgressEvent.DONE, total, total));
        } catch (Exception e) {
            e.printStackTrace();
            // A failure after a stop stays silent; otherwise the record keeps its percent and is
            // saved as paused so it can be resumed, and the entry is released.
            synchronized (Retroload.getInstance()) {
                if (stopped()) {
                    return;
                }
                model.downLoadStatus = GSStrategyDownLoadStatus.Pause;
                GSStrategyUtil.saveModel(GSStrategyUtil.BOOK_RECORD, model);
                Retroload.getInstance().finished(this);
            }
            EventBus.getDefault().post(new ProgressEvent(bookId, stored ? ProgressEvent.FAILED : ProgressEvent.FAILED_START, total, current));
        }
    }

    private void progress(GSStrategyModel model) {
        synchronized (Retroload.getInstance()) {
            if (stopped()) {
                return;
            }
            // Capped at 99 so only the final save shows 100; e.g. 57 of 60 pictures gives 5700 /
            // 60 = 95, and 60 of 60 gives 99 until the DONE save.
            model.progress = Math.min(99, current * 100 / total);
            model.downLoadStatus = GSStrategyDownLoadStatus.isDownLoading;
            GSStrategyUtil.saveModel(GSStrategyUtil.BOOK_RECORD, model);
        }
        // Posted outside the lock, so subscribers called on this thread do not run while it is
        // held.
        EventBus.getDefault().post(new ProgressEvent(bookId, ProgressEvent.PROGRESS, total, current));
    }

    /**
     * Keeps absent catalogue fields as empty strings in the record.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Compares the stored guide with the server's hash; the callback runs on the main thread. A
     * changed hash is also posted as ProgressEvent 8 so the list marks the guide for update.
     */
    public static void retrieveBookInfo(final String bookId, final BookStatusCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The record is read on the pool thread before the network call and without the
                // lock, so it is a snapshot.
                final GSStrategyModel stored = GSStrategyUtil.findModel(GSStrategyUtil.BOOK_RECORD, Long.parseLong(bookId));
                final String hash;
                try {
                    hash = GSStrategyUtil.fetchHash(Long.parseLong(bookId));
                } catch (final Exception e) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.accessFail(String.valueOf(e.getMessage()));
                        }
                    });
                    return;
                }
                // Only a complete guide can count as changed; an incomplete one answers
                // hashNotChanged with isDownload false.
                final boolean complete = stored != null && stored.downLoadStatus == GSStrategyDownLoadStatus.AllDownLoad;
                final boolean changed = complete && !hash.equals(stored.JsonHash);
                if (changed) {
                    EventBus.getDefault().post(new ProgressEvent(bookId, ProgressEvent.NEEDS_UPDATE, 100, 0));
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stored == null) {
                            // The fields besides the id and the hash are sent empty or 0, and the
                            // hash goes in both hash and MD5.
                            callback.brandNewBook(bookId, "", "", "", "", hash, "", 0, hash, false);
                        } else if (changed) {
                            callback.hashChanged(bookId, "", "", "", "", hash, "", 0, hash, complete);
                        } else {
                            callback.hashNotChanged(bookId, "", "", "", "", hash, "", 0, hash, complete);
                        }
                    }
                });
            }
        });
    }
}
