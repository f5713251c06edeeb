/*
 * Holds the file layout, record files, network calls and picture handling shared by both guide
 * downloads. Record files are JSON arrays of GSStrategyModel keyed by cyDestinationId. Every read,
 * replace and removal of them runs under one lock, and whole files are written to a temporary file
 * that is then renamed into place. A content download fetches a guide's JSON, pulls out its
 * picture urls with one pattern, and stores each picture under a name from the md5 of its url. A
 * picture shared by two guides is therefore stored once, and deletion checks every other stored
 * guide before removing it.
 */
package ctrip.android.destination.strategy.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.destination.business.soa.GsSoaManager;
import ctrip.android.destination.strategy.download.GSStrategyModel;
import ctrip.android.destination.strategy.light.util.GSStrategyLightUtil;
import ctrip.android.destination.strategy.newdownload.Retroload;
import ctrip.base.component.CtripBaseApplication;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Storage and transfer helpers shared by both guide downloads.
 * <p>
 * Layout under getFilesDir()/strategy/:
 * books.json (record of the guides Retroload holds), books/{id}/book.json (the whole book),
 * guide.json (record of the contents screen's downloads), {id}/{md5 of JsonUrl} (its JSON file),
 * cache/{md5 of url}.{ext} (pictures of both, and the contents screen's network cache).
 */
public class GSStrategyUtil {

    public static final String BOOK_RECORD = "books.json";
    public static final String GUIDE_RECORD = "guide.json";

    /**
     * Matches http or https urls ending in a picture extension, with an optional query. The lazy
     * part stops at the first such extension. Quotes, whitespace, angle brackets and backslashes
     * end a match, so urls embedded in JSON text come out without surrounding characters.
     */
    private static final Pattern IMAGE_URL = Pattern.compile(
            "https?://[^\\s\"'<>()\\\\]+?\\.(?:jpg|jpeg|png|gif|webp)(?:\\?[^\\s\"'<>\\\\]*)?", Pattern.CASE_INSENSITIVE);
    /**
     * One client is shared by every call, so OkHttp can reuse its connections. A connect taking
     * over 15 s, or a read stalling over 30 s, fails with IOException.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    /**
     * Guards both record files together. saveModel and removeModelFromJsonFile call readModels
     * while holding the lock, which works because Java monitors are reentrant.
     */
    private static final Object RECORD_LOCK = new Object();

    // ---------------------------------------------------------------- paths

    public static String getGuideRootPath() {
        File dir = new File(CtripBaseApplication.getInstance().getFilesDir(), "strategy");
        // The directory is created on every call, so callers can write under the returned path at
        // once. The trailing separator lets callers append file names directly.
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public static String getCacheFilePath() {
        File dir = new File(getGuideRootPath() + "cache");
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public static String getBookDirPath(String id) {
        // Unlike the root and cache paths, this directory is not created here.
        return getGuideRootPath() + "books" + File.separator + id + File.separator;
    }

    /** The whole book Retroload stored for the guide. */
    public static File getBookFile(String id) {
        return new File(getBookDirPath(id) + "book.json");
    }

    /** md5 of the url, keeping a short extension so the file's type can still be told. */
    public static String getFileNameForMd5(String url) {
        if (url == null) {
            url = "";
        }
        // The md5 is taken of the full url, query included, so the same picture at two sizes gives
        // two files.
        String name = md5(url);
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        path = path.substring(path.lastIndexOf('/') + 1);
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            String ext = path.substring(dot + 1);
            if (ext.matches("[A-Za-z0-9]{1,5}")) {
                name += "." + ext.toLowerCase();
            }
        }
        return name;
    }

    /** The stored picture of an online url (it may not exist yet). */
    public static File getPictureFile(String url) {
        return new File(getCacheFilePath() + getFileNameForMd5(url));
    }

    // ---------------------------------------------------------------- records

    public static ArrayList<GSStrategyModel> readModels(String fileName) {
        return readModels(new File(getGuideRootPath() + fileName));
    }

    private static ArrayList<GSStrategyModel> readModels(File file) {
        synchronized (RECORD_LOCK) {
            ArrayList<GSStrategyModel> list = new ArrayList<>();
            String text = GSStrategyLightUtil.readTextFromFile(file);
            // A missing, empty or unparseable file reads as an empty list. Because saveModel
            // starts from this list, saving after a parse failure rewrites the record with only
            // the new entry.
            if (text != null && text.length() > 0) {
                try {
                    List<GSStrategyModel> parsed = JSON.parseArray(text, GSStrategyModel.class);
                    if (parsed != null) {
                        list.addAll(parsed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return list;
        }
    }

    public static GSStrategyModel findModel(String fileName, long id) {
        // Reads and parses the whole record on each call and returns the first entry with that id.
        for (GSStrategyModel m : readModels(fileName)) {
            if (m.cyDestinationId == id) {
                return m;
            }
        }
        return null;
    }

    /** Replaces the guide's entry (same cyDestinationId) or appends it. */
    public static void saveModel(String fileName, GSStrategyModel model) {
        synchronized (RECORD_LOCK) {
            ArrayList<GSStrategyModel> list = readModels(fileName);
            boolean found = false;
            // The loop does not stop at the first match, so all duplicates of the id are replaced
            // by this model.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).cyDestinationId == model.cyDestinationId) {
                    list.set(i, model);
                    found = true;
                }
            }
            if (!found) {
                list.add(model);
            }
            writeText(new File(getGuideRootPath() + fileName), JSON.toJSONString(list));
        }
    }

    public static void removeModelFromJsonFile(String root, String fileName, GSStrategyModel model) {
        synchronized (RECORD_LOCK) {
            // The file is resolved against the given root, not the guide root. The record is
            // rewritten even when no entry matched.
            File file = new File(root, fileName);
            ArrayList<GSStrategyModel> list = readModels(file);
            ArrayList<GSStrategyModel> kept = new ArrayList<>();
            for (GSStrategyModel m : list) {
                if (m.cyDestinationId != model.cyDestinationId) {
                    kept.add(m);
                }
            }
            writeText(file, JSON.toJSONString(kept));
        }
    }

    /** The guides Retroload holds, in the order they were first downloaded. */
    public static ArrayList<GSStrategyModel> getLoadStrategyListV2() {
        ArrayList<GSStrategyModel> list = readModels(BOOK_RECORD);
        for (GSStrategyModel m : list) {
            // The flag is set only on these fresh copies and is not written back to books.json.
            m.hasAlreadyDownLoad = true;
        }
        return list;
    }

    /** Progress of the contents screen's download of the guide, 0 when none. */
    public static int getModelProgress(long id) {
        GSStrategyModel m = findModel(GUIDE_RECORD, id);
        return m == null ? 0 : m.progress;
    }

    public static String getJsonHash(long id) {
        GSStrategyModel m = findModel(GUIDE_RECORD, id);
        return m == null || m.JsonHash == null ? "" : m.JsonHash;
    }

    /** Whether the guide is held whole, by the contents screen's download or by Retroload's. */
    public static boolean hasAllDownLoad(long id) {
        // The contents-screen record is checked first; Retroload is asked only when that download
        // is not complete.
        return GSStrategyHelper.isStrategyDownloaded((int) id) || Retroload.getInstance().traceBookStatus(String.valueOf(id)).status == 1;
    }

    // ---------------------------------------------------------------- the contents screen's files

    public static File getJsonFile(String id, String jsonUrl) {
        // Each guide's JSON lives in a folder named by its id, under a name derived from its
        // JsonUrl, so a new JsonUrl for the same guide gives a new file path.
        return new File(getGuideRootPath() + id + File.separator + getFileNameForMd5(jsonUrl));
    }

    /** The stored JSON file of the contents screen's download, null when missing or unreadable. */
    public static JSONArray readJsonUrlToArray(String id, String jsonUrl) {
        String text = GSStrategyLightUtil.readTextFromFile(getJsonFile(id, jsonUrl));
        if (text == null) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Deletes the pictures named by the guide's stored JSON file. */
    public static void deletePicFileFromCache(String jsonUrl, String id) {
        // id must be a decimal number, or Long.parseLong throws NumberFormatException.
        deletePictures(GSStrategyLightUtil.readTextFromFile(getJsonFile(id, jsonUrl)), GUIDE_RECORD, Long.parseLong(id));
    }

    /**
     * Deletes the pictures the text names, except those another stored guide still names
     * (skipping the guide given by record file and id).
     */
    public static void deletePictures(String text, String record, long id) {
        // Collects the urls named by every other stored guide, reading each guide's file. An entry
        // is skipped only when both the record and the id match, so the same id held by the other
        // download still protects its pictures.
        Set<String> inUse = new HashSet<>();
        for (GSStrategyModel m : readModels(BOOK_RECORD)) {
            if (!(BOOK_RECORD.equals(record) && m.cyDestinationId == id)) {
                inUse.addAll(findImageUrls(GSStrategyLightUtil.readTextFromFile(getBookFile(String.valueOf(m.cyDestinationId)))));
            }
        }
        for (GSStrategyModel m : readModels(GUIDE_RECORD)) {
            if (!(GUIDE_RECORD.equals(record) && m.cyDestinationId == id)) {
                inUse.addAll(findImageUrls(GSStrategyLightUtil.readTextFromFile(getJsonFile(String.valueOf(m.cyDestinationId), m.JsonUrl))));
            }
        }
        for (String url : findImageUrls(text)) {
            if (!inUse.contains(url)) {
                // delete returns false for a picture that is not stored, and that result is
                // ignored.
                getPictureFile(url).delete();
            }
        }
    }

    public static void delFolder(String path) {
        delete(new File(path));
    }

    private static void delete(File f) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there
        // and the path itself is deleted.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    // ---------------------------------------------------------------- content and transfer

    /** The picture urls a book or contents JSON names, each once, in order. */
    public static List<String> findImageUrls(String text) {
        // The linked set drops repeats while keeping first-seen order.
        Set<String> urls = new LinkedHashSet<>();
        if (text != null) {
            // JSON text may escape slashes as \/, which would stop the pattern after "https:".
            // Unescaping first lets those urls match.
            Matcher m = IMAGE_URL.matcher(text.replace("\\/", "/"));
            while (m.find()) {
                urls.add(m.group());
            }
        }
        return new ArrayList<>(urls);
    }

    /** Guide size text as the list shows it, from kilobytes: "(56K)", "(2.5M)". */
    public static String formatSize(long kb) {
        // Zero or negative sizes show nothing.
        if (kb <= 0) {
            return "";
        }
        if (kb < 100) {
            return "(" + kb + "K)";
        }
        // Examples: 56 gives "(56K)". 2560 gives 2.5, shown as "(2.5M)". 100 gives 0.0976...,
        // rounded half up to one place, shown as "(0.1M)".
        return "(" + new BigDecimal(kb / 1024.0).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "M)";
    }

    /** POSTs a JSON body to the guide server path and returns the answer text. */
    public static String postJson(String path, Object params) throws IOException {
        // The params object is serialized by fastjson and sent as UTF-8 JSON to the path appended
        // to GsSoaManager's server url.
        Request request = new Request.Builder().url(GsSoaManager.getServerUrl() + path)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(params)))
                .build();
        // Closing the response releases the connection. A non-2xx answer or a missing body becomes
        // an IOException naming the code and the path.
        try (Response response = HTTP.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " " + path);
            }
            return response.body().string();
        }
    }

    /** The server's current hash of the guide's book (md5 of the book file). */
    public static String fetchHash(long id) throws IOException {
        Map<String, Object> params = new HashMap<>();
        // Asks about this one district and looks for its entry in cyWikiDatas. An answer without a
        // matching entry, or with a null jsonHash, ends in IOException, so callers never receive
        // null.
        params.put("districtIds", Collections.singletonList(id));
        JSONObject answer = JSON.parseObject(postJson("/cywikiinfobydistrictid", params));
        com.alibaba.fastjson.JSONArray datas = answer == null ? null : answer.getJSONArray("cyWikiDatas");
        if (datas != null) {
            for (int i = 0; i < datas.size(); i++) {
                JSONObject data = datas.getJSONObject(i);
                if (data != null && data.getLongValue("cyDestId") == id && data.getString("jsonHash") != null) {
                    return data.getString("jsonHash");
                }
            }
        }
        throw new IOException("no hash for " + id);
    }

    public static String getText(String url) throws IOException {
        try (Response response = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            return response.body().string();
        }
    }

    /** Told each step of a picture download (done of total), answers whether to go on. */
    public interface PictureSteps {
        boolean onStep(int done, int total);
    }

    /**
     * Downloads the pictures the text names that are not stored yet, the text itself being the
     * first step; false when the steps stopped it.
     */
    public static boolean downloadPictures(String text, PictureSteps steps) throws IOException {
        List<String> pictures = findImageUrls(text);
        // Example: three pictures give a total of 4. The text is step 1 of 4, and the pictures are
        // steps 2, 3 and 4 of 4.
        int total = pictures.size() + 1;
        if (!steps.onStep(1, total)) {
            return false;
        }
        for (int i = 0; i < pictures.size(); i++) {
            File file = getPictureFile(pictures.get(i));
            // Pictures already stored, whether by this guide or another, are not fetched again, so
            // a restarted download skips what it already has.
            if (!file.exists()) {
                // A picture the server no longer has is left out rather than stopping the guide.
                downloadFile(pictures.get(i), file);
            }
            // A false answer stops after the current picture and leaves the pictures already
            // stored in place.
            if (!steps.onStep(i + 2, total)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the url's body in the file (through a temporary file, so a broken transfer leaves
     * nothing). False when the server has no such file; IOException when it can't be reached.
     */
    public static boolean downloadFile(String url, File file) throws IOException {
        try (Response response = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            // The temporary file is made in the target's own folder, so the final rename stays
            // within one folder.
            file.getParentFile().mkdirs();
            File tmp = File.createTempFile("download", ".part", file.getParentFile());
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                // A failed transfer deletes the partial temporary file before the error
                // propagates, so the target never holds a half-written body.
                tmp.delete();
                throw e;
            }
            // The target appears only through this rename. If the rename fails, the temporary file
            // is removed and the failure is reported as IOException.
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("cannot store " + file);
            }
            return true;
        }
    }

    /**
     * Writes to a temporary file in the target's folder and renames it over the target. Any
     * failure returns false, and an IOException is also printed.
     */
    public static boolean writeText(File file, String text) {
        file.getParentFile().mkdirs();
        try {
            File tmp = File.createTempFile("write", ".part", file.getParentFile());
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(text.getBytes("UTF-8"));
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
                return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                // Each byte becomes two lowercase hex digits, giving a 32-character name.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the string's hashCode is used as the name instead.
            return String.valueOf(s.hashCode());
        }
    }
}
