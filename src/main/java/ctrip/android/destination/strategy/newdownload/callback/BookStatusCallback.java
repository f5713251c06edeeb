/*
 * Three answers describe the stored guide against the server's hash, and one reports a failed
 * request; each check calls exactly one of them.
 */
package ctrip.android.destination.strategy.newdownload.callback;

/**
 * Answer of Worker.retrieveBookInfo, on the main thread.
 */
public interface BookStatusCallback {
    /** Nothing of the guide is stored. */
    void brandNewBook(String bookId, String title, String author, String cover, String versionName, String hash, String chapter, int version, String MD5, boolean isDownload);

    /** The stored guide is complete and the server holds another version. */
    void hashChanged(String bookId, String title, String author, String cover, String versionName, String hash, String chapter, int version, String MD5, boolean isDownload);

    /**
     * The guide is stored and either complete with the same hash or not complete; isDownload tells
     * which.
     */
    void hashNotChanged(String bookId, String title, String author, String cover, String versionName, String hash, String chapter, int version, String MD5, boolean isDownload);

    /**
     * The hash request failed; msg is the exception's message.
     */
    void accessFail(String msg);
}
