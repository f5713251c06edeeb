/*
 * Carries one guide's id, a status code and a count pair; getPercentInt turns the pair into a
 * whole percent.
 */
package ctrip.android.destination.strategy.newdownload;

/**
 * A step of a guide download, posted on EventBus from the download thread.
 * status: -1 ready (not downloaded), 0 progress, 1 paused, 2 done, 3 cancelled,
 * 5 failed before any content was stored, 7 failed part way, 8 a newer version is on the server.
 */
public class ProgressEvent {
    public static final int READY = -1;
    public static final int PROGRESS = 0;
    public static final int PAUSED = 1;
    public static final int DONE = 2;
    public static final int CANCELLED = 3;
    public static final int FAILED_START = 5;
    public static final int FAILED = 7;
    public static final int NEEDS_UPDATE = 8;

    public String bookId;
    public int status;
    /**
     * total and current are picture counts in events posted by Worker, and 100 and a percent in
     * events posted by Retroload.
     */
    public int total;
    public int current;

    public ProgressEvent(String bookId, int status, int total, int current) {
        this.bookId = bookId;
        this.status = status;
        this.total = total;
        this.current = current;
    }

    /**
     * Uses long arithmetic so large counts do not overflow, truncates, and gives 0 when total is 0
     * or less; e.g. 37 of 120 gives 3700 / 120 = 30.
     */
    public int getPercentInt() {
        return total <= 0 ? 0 : (int) (current * 100L / total);
    }
}
