/*
 * A single shared instance maps picture urls to files in the shared picture cache.
 * retrieveLocalUrl checks one url. getMap walks every recorded guide, reads its stored book text,
 * finds the picture urls in it and keeps those whose file exists.
 */
package ctrip.android.destination.strategy.newdownload;

import ctrip.android.destination.strategy.download.GSStrategyModel;
import ctrip.android.destination.strategy.util.GSStrategyUtil;

import java.io.File;
import java.util.HashMap;

/**
 * Finds the stored copies of downloaded guides' pictures.
 */
public class ImageUrlRetriever {

    private static final ImageUrlRetriever INSTANCE = new ImageUrlRetriever();

    public static ImageUrlRetriever getInstance() {
        return INSTANCE;
    }

    /** The stored file's path of the picture, or the online url when it is not stored. */
    public String retrieveLocalUrl(String onlineUrl) {
        // Null and empty urls come back unchanged, without any file lookup.
        if (onlineUrl == null || onlineUrl.isEmpty()) {
            return onlineUrl;
        }
        File file = GSStrategyUtil.getPictureFile(onlineUrl);
        // Only an existing regular file counts; a missing file or a directory keeps the online
        // url.
        return file.isFile() ? file.getAbsolutePath() : onlineUrl;
    }

    /** Online url → stored file path, for every stored picture of the guides Retroload holds. */
    public HashMap<String, String> getMap() {
        HashMap<String, String> map = new HashMap<>();
        for (GSStrategyModel model : GSStrategyUtil.readModels(GSStrategyUtil.BOOK_RECORD)) {
            // The book text is read from the guide's stored file; the map is keyed by url, so a
            // picture shared by several guides appears once.
            String book = Retroload.getInstance().getBookStringByContent(String.valueOf(model.cyDestinationId));
            for (String url : GSStrategyUtil.findImageUrls(book)) {
                File file = GSStrategyUtil.getPictureFile(url);
                if (file.isFile()) {
                    map.put(url, file.getAbsolutePath());
                }
            }
        }
        return map;
    }
}
