/*
 * Sends one guide server request and routes its outcome back to the UI thread. sender serializes
 * the parameter map with fastjson, builds a POST to getServerUrl() plus the path, and enqueues it
 * on one shared OkHttp client. The enqueue callback runs on an OkHttp worker thread, where the
 * body is parsed into the caller's class. Every outcome, success or any failure, is posted through
 * one main-looper Handler, so exactly one GsHttpCallBack method runs per call and it always runs
 * on the main thread.
 */
package ctrip.android.destination.business.soa;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.Map;

import ctrip.android.http.BaseHTTPRequest;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Service calls to the guide server: POSTs the parameters as a JSON body to getServerUrl() + path
 * on a background thread, parses the answer into the given class and calls back on the main thread.
 */
public class GsSoaManager {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client for every call, so all requests share its connection pool and dispatcher threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * Handler on the main looper; both success and every failure path post through it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The guide server's base address, without a trailing slash; the system property
     * "destination.server" sets it.
     */
    public static String getServerUrl() {
        // Read on every call, so changing the property affects later requests only.
        String url = System.getProperty("destination.server", "http://destination-server.example");
        // Removes a single trailing slash, e.g. a base ending in "/" plus the path "/cywikisearch"
        // still gives one slash between them; the paths StrategySender passes all begin with "/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Returns at once; path is appended to the base address as given, and params may hold any
     * value fastjson can serialize, such as a BaseInt10Model list.
     */
    public static <T extends GsBaseResponse> void sender(String path, Map<String, Object> params, final Class<T> cls, final GsHttpCallBack<T> callBack) {
        String body = JSON.toJSONString(params);
        final BaseHTTPRequest httpRequest = new BaseHTTPRequest(getServerUrl() + path);
        Request request;
        try {
            // Building throws for a malformed URL; that failure is posted to the callback like a
            // network failure instead of reaching the caller.
            request = new Request.Builder().url(httpRequest.getUrl()).post(RequestBody.create(JSON_TYPE, body)).build();
        } catch (Exception e) {
            fail(callBack, httpRequest, e);
            return;
        }
        // enqueue runs the call on OkHttp's dispatcher threads, so the calling thread never waits
        // for the network.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callBack, httpRequest, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx status becomes an IOException carrying the code, e.g. a 404
                    // reaches fail with the message "HTTP 404".
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // Parsing runs on the worker thread; a body that cannot be read as cls throws
                    // and goes to fail.
                    final T result = JSON.parseObject(response.body().string(), cls);
                    // fastjson gives null for an empty body, which is turned into a failure so
                    // success never receives null.
                    if (result == null) {
                        throw new IOException("empty answer");
                    }
                    // The result is final so the posted Runnable can read it; success is called
                    // through the Object overload.
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.success((Object) result);
                        }
                    });
                } catch (Exception e) {
                    fail(callBack, httpRequest, e);
                } finally {
                    // Closing in finally frees the connection whether parsing succeeded or threw.
                    response.close();
                }
            }
        });
    }

    /**
     * Shared by all failure paths, so failures reach the callback on the main thread rather than
     * on the caller's thread or OkHttp's thread.
     */
    private static void fail(final GsHttpCallBack<?> callBack, final BaseHTTPRequest request, final Exception e) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callBack.fail(request, e);
            }
        });
    }
}
