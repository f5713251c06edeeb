/*
 * STAND-IN for the travel company's guide ("pocket guide") servers, which can't be had: a small
 * HTTP server on localhost that computes every answer from the data under guideserver/data/
 * (class-path resources: guides.json = categories, guides, link suggestions and the download
 * switch; books/{districtId}.json = each guide's book; images/{name}.png = placeholders).
 * "{server}" in the data is replaced by this server's address when it answers.
 *
 * Service calls (POST, JSON body, JSON answer):
 *   /cywikicategorylistsearch      {}                                  -> categoryList [categoryId, categoryName, totalCount]
 *   /cywikilistsearch              {categoryId, pageIndex, pageCount}  -> categoryList [one section: the category's guides of that page]
 *   /getcywikisbyparentdistrictid  {districtIds:[{value}], districtId, type} -> cyWikiDatasList [sections by parent district]
 *   /districtswitchquery           {}                                  -> ifAllowWikiDownload (system property guideserver.allowWikiDownload, else guides.json)
 *   /cywikisearch                  {keyword}                           -> cyWikiList, needShowLink, wikiLinkDataList (types 3, 6, 7 when nothing matches)
 *   /pocketbooksearch              {districtId, keyword}               -> searchResultList [showText, url] over the guide's text
 *   /cywikiinfobydistrictid        {districtIds:[int]}                 -> cyWikiDatas [cyDestId, jsonHash = md5 of the book file]
 *   /getnewpocketbooktag           {districtId}                        -> the catalogue (pages without content), totalSize (KB), downloadUrl
 * Files (GET):
 *   /book/{districtId}.json        the whole book      /page/{pageId}.json  one page      /image/{name}.png  placeholder images
 */
package guideserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GuideServer implements HttpHandler {

    private static final String DATA = "/guideserver/data/";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String url;

    private GuideServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
        url = "http://localhost:" + server.getAddress().getPort();
    }

    /** Starts the server on the given localhost port (0 = a free one). */
    public static GuideServer start(int port) throws IOException {
        return new GuideServer(port);
    }

    public String getUrl() {
        return url;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod())) {
                JSONObject req = JSON.parseObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                Object answer = service(path, req == null ? new JSONObject() : req);
                if (answer == null) {
                    send(ex, 404, "text/plain", "no such service".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            String[] m;
            if ((m = match(path, "/book/", ".json")) != null && bookFile(m[0]) != null) {
                sendJson(ex, resolve(new String(bookFile(m[0]), StandardCharsets.UTF_8)));
            } else if ((m = match(path, "/page/", ".json")) != null) {
                JSONObject page = findPage(m[0]);
                if (page == null) {
                    send(ex, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
                } else {
                    sendJson(ex, page.toJSONString());
                }
            } else if ((m = match(path, "/image/", ".png")) != null && resource("images/" + m[0] + ".png") != null) {
                send(ex, 200, "image/png", resource("images/" + m[0] + ".png"));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object service(String path, JSONObject req) throws Exception {
        JSONObject index = index();
        JSONArray guides = index.getJSONArray("guides");
        JSONObject res = new JSONObject();
        switch (path) {
            case "/cywikicategorylistsearch": {
                JSONArray list = new JSONArray();
                for (Object o : index.getJSONArray("categories")) {
                    JSONObject c = (JSONObject) o;
                    list.add(category(c, guidesOf(guides, "categoryId", c.getIntValue("categoryId")).size(), null));
                }
                res.put("categoryList", list);
                return res;
            }
            case "/cywikilistsearch": {
                int categoryId = req.getIntValue("categoryId");
                int pageIndex = Math.max(1, req.getIntValue("pageIndex"));
                int pageCount = req.getIntValue("pageCount") > 0 ? req.getIntValue("pageCount") : 10;
                JSONArray list = new JSONArray();
                for (Object o : index.getJSONArray("categories")) {
                    JSONObject c = (JSONObject) o;
                    if (c.getIntValue("categoryId") != categoryId) {
                        continue;
                    }
                    List<JSONObject> all = guidesOf(guides, "categoryId", categoryId);
                    int from = Math.min(all.size(), (pageIndex - 1) * pageCount);
                    List<JSONObject> page = all.subList(from, Math.min(all.size(), from + pageCount));
                    if (!page.isEmpty()) {
                        list.add(category(c, all.size(), page));
                    }
                }
                res.put("categoryList", list);
                return res;
            }
            case "/getcywikisbyparentdistrictid": {
                List<Integer> ids = new ArrayList<>();
                if (req.getIntValue("districtId") > 0) {
                    ids.add(req.getIntValue("districtId"));
                }
                JSONArray districtIds = req.getJSONArray("districtIds");
                for (int i = 0; districtIds != null && i < districtIds.size(); i++) {
                    ids.add(districtIds.getJSONObject(i).getIntValue("value"));
                }
                Map<String, List<JSONObject>> sections = new LinkedHashMap<>();
                for (Object o : guides) {
                    JSONObject g = (JSONObject) o;
                    if (ids.contains(g.getIntValue("districtId")) || ids.contains(g.getIntValue("parentDistrictId"))) {
                        String title = g.getString("parentDistrictName");
                        if (!sections.containsKey(title)) {
                            sections.put(title, new ArrayList<JSONObject>());
                        }
                        sections.get(title).add(g);
                    }
                }
                JSONArray list = new JSONArray();
                for (Map.Entry<String, List<JSONObject>> e : sections.entrySet()) {
                    JSONObject c = new JSONObject();
                    c.put("categoryName", e.getKey());
                    list.add(category(c, e.getValue().size(), e.getValue()));
                }
                res.put("cyWikiDatasList", list);
                return res;
            }
            case "/districtswitchquery": {
                String setting = System.getProperty("guideserver.allowWikiDownload");
                res.put("ifAllowWikiDownload", setting != null ? Boolean.parseBoolean(setting) : index.getBooleanValue("allowWikiDownload"));
                return res;
            }
            case "/cywikisearch": {
                String keyword = req.getString("keyword") == null ? "" : req.getString("keyword").trim();
                String key = keyword.toLowerCase(Locale.ROOT);
                JSONArray hits = new JSONArray();
                for (Object o : guides) {
                    JSONObject g = (JSONObject) o;
                    String text = (g.getString("name") + " " + g.getString("ename") + " " + g.getString("parentDistrictName")).toLowerCase(Locale.ROOT);
                    if (!key.isEmpty() && text.contains(key)) {
                        JSONObject hit = new JSONObject();
                        hit.put("districtId", g.getIntValue("districtId"));
                        hit.put("cyWikiName", g.getString("name") + "口袋攻略");
                        hit.put("districtName", g.getString("parentDistrictName"));
                        hits.add(hit);
                    }
                }
                JSONArray links = new JSONArray();
                if (hits.isEmpty()) {
                    for (Object o : index.getJSONArray("links")) {
                        JSONObject l = (JSONObject) ((JSONObject) o).clone();
                        l.put("title", l.getString("title").replace("{keyword}", keyword));
                        l.put("linkUrl", resolve(l.getString("linkUrl")).replace("{keyword}", URLEncoder.encode(keyword, "UTF-8")));
                        links.add(l);
                    }
                }
                res.put("cyWikiList", hits);
                res.put("needShowLink", !links.isEmpty());
                res.put("wikiLinkDataList", links);
                return res;
            }
            case "/pocketbooksearch": {
                res.put("searchResultList", searchBook(req.getString("districtId"), req.getString("keyword")));
                return res;
            }
            case "/cywikiinfobydistrictid": {
                JSONArray list = new JSONArray();
                JSONArray ids = req.getJSONArray("districtIds");
                for (int i = 0; ids != null && i < ids.size(); i++) {
                    byte[] book = bookFile(ids.getString(i));
                    if (book != null) {
                        JSONObject info = new JSONObject();
                        info.put("cyDestId", ids.getLongValue(i));
                        info.put("jsonHash", md5(book));
                        list.add(info);
                    }
                }
                res.put("cyWikiDatas", list);
                return res;
            }
            case "/getnewpocketbooktag":
                return catalogue(req.getString("districtId"));
            default:
                return null;
        }
    }

    /** A section of guides (or, with guides null, a category with its count only). */
    private JSONObject category(JSONObject c, int count, List<JSONObject> guides) throws Exception {
        JSONObject out = new JSONObject();
        out.put("categoryId", c.getIntValue("categoryId"));
        out.put("categoryName", c.getString("categoryName"));
        out.put("totalCount", count);
        JSONArray list = new JSONArray();
        for (int i = 0; guides != null && i < guides.size(); i++) {
            JSONObject g = guides.get(i);
            byte[] book = bookFile(g.getString("districtId"));
            JSONObject w = new JSONObject();
            w.put("districtId", g.getLongValue("districtId"));
            w.put("districtName", g.getString("name"));
            w.put("districtEName", g.getString("ename"));
            w.put("parentDistrictName", g.getString("parentDistrictName"));
            w.put("coverImageUrl", url + "/image/" + g.getString("cover") + ".png");
            w.put("jsonUrl", url + "/book/" + g.getString("districtId") + ".json");
            w.put("jsonHash", book == null ? "" : md5(book));
            w.put("wikiSize", book == null ? "" : sizeText(kb(book)));
            w.put("isNew", g.getBooleanValue("isNew"));
            list.add(w);
        }
        out.put("cyWikiList", list);
        return out;
    }

    private JSONObject catalogue(String districtId) throws IOException {
        JSONObject res = new JSONObject();
        JSONArray tags = new JSONArray();
        byte[] file = bookFile(districtId);
        if (file != null) {
            JSONArray book = JSON.parseArray(resolve(new String(file, StandardCharsets.UTF_8)));
            for (int i = 0; i < book.size(); i++) {
                JSONObject c = book.getJSONObject(i);
                if (i == 0) {
                    res.put("districtName", c.getString("DistrictName"));
                    res.put("shareImageUrl", c.getString("ShareImageUrl"));
                    res.put("pocketBookName", c.getString("PocketBookName"));
                }
                JSONObject tag = new JSONObject();
                for (String k : new String[]{"catalog_name", "catalog_ename", "catalog_imageurl", "category_type"}) {
                    tag.put(k, c.get(k));
                }
                JSONArray pages = new JSONArray();
                for (Object o : c.getJSONArray("pages")) {
                    JSONObject p = (JSONObject) o;
                    JSONObject page = new JSONObject();
                    for (String k : new String[]{"id", "title", "url", "labelImageUrl"}) {
                        page.put(k, p.get(k));
                    }
                    pages.add(page);
                }
                tag.put("pages", pages);
                tags.add(tag);
            }
            res.put("totalSize", kb(file));
            res.put("downloadUrl", url + "/book/" + districtId + ".json");
        }
        res.put("pocketBookNewTagDtoList", tags);
        return res;
    }

    /** Hits of a keyword in a guide's text: page, child and section titles and section texts. */
    private JSONArray searchBook(String districtId, String keyword) throws IOException {
        JSONArray hits = new JSONArray();
        byte[] file = districtId == null ? null : bookFile(districtId);
        if (file == null || keyword == null || keyword.trim().isEmpty()) {
            return hits;
        }
        String key = keyword.trim();
        for (Object c : JSON.parseArray(resolve(new String(file, StandardCharsets.UTF_8)))) {
            for (Object o : ((JSONObject) c).getJSONArray("pages")) {
                JSONObject page = (JSONObject) o;
                String pageUrl = url + "/page/" + page.getIntValue("id") + ".html";
                List<String> found = new ArrayList<>();
                if (page.getString("title").contains(key)) {
                    found.add(page.getString("title"));
                }
                searchSections(page.getJSONArray("sections"), key, page.getString("title"), found);
                JSONArray children = page.getJSONArray("children");
                for (int i = 0; children != null && i < children.size(); i++) {
                    JSONObject child = children.getJSONObject(i);
                    String where = page.getString("title") + " · " + child.getString("title");
                    if (child.getString("title").contains(key)) {
                        found.add(where);
                    }
                    searchSections(child.getJSONArray("sections"), key, where, found);
                }
                for (String text : found) {
                    JSONObject hit = new JSONObject();
                    hit.put("showText", text);
                    hit.put("url", pageUrl);
                    hits.add(hit);
                }
            }
        }
        return hits;
    }

    private void searchSections(JSONArray sections, String key, String where, List<String> found) {
        for (int i = 0; sections != null && i < sections.size(); i++) {
            JSONObject s = sections.getJSONObject(i);
            String title = s.getString("Title");
            if (title.contains(key) || String.valueOf(s.getString("Introduce")).contains(key)) {
                found.add(where + " · " + title);
            }
            JSONArray subs = s.getJSONArray("subsections");
            for (int j = 0; subs != null && j < subs.size(); j++) {
                JSONObject sub = subs.getJSONObject(j);
                String text = String.valueOf(sub.getString("description")).replaceAll("<[^>]*>", "");
                if (sub.getString("title").contains(key) || text.contains(key)) {
                    found.add(where + " · " + sub.getString("title"));
                }
            }
        }
    }

    private JSONObject findPage(String id) throws IOException {
        for (Object o : index().getJSONArray("guides")) {
            byte[] file = bookFile(((JSONObject) o).getString("districtId"));
            if (file == null) {
                continue;
            }
            for (Object c : JSON.parseArray(resolve(new String(file, StandardCharsets.UTF_8)))) {
                for (Object p : ((JSONObject) c).getJSONArray("pages")) {
                    if (((JSONObject) p).getString("id").equals(id)) {
                        return (JSONObject) p;
                    }
                }
            }
        }
        return null;
    }

    private static List<JSONObject> guidesOf(JSONArray guides, String key, int value) {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : guides) {
            if (((JSONObject) o).getIntValue(key) == value) {
                out.add((JSONObject) o);
            }
        }
        return out;
    }

    private JSONObject index() throws IOException {
        return JSON.parseObject(new String(resource("guides.json"), StandardCharsets.UTF_8));
    }

    private static byte[] bookFile(String districtId) throws IOException {
        return districtId.matches("\\d+") ? resource("books/" + districtId + ".json") : null;
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = GuideServer.class.getResourceAsStream(DATA + name);
        if (in == null) {
            return null;
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private String resolve(String text) {
        return text.replace("{server}", url);
    }

    private static int kb(byte[] file) {
        return (file.length + 1023) / 1024;
    }

    private static String sizeText(int kb) {
        return kb < 100 ? kb + "K" : String.format(Locale.ROOT, "%.1fM", kb / 1024.0);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String[] match(String path, String prefix, String suffix) {
        if (path.startsWith(prefix) && path.endsWith(suffix) && path.length() > prefix.length() + suffix.length()) {
            return new String[]{path.substring(prefix.length(), path.length() - suffix.length())};
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
