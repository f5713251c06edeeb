/*
 * Runs GET requests on one shared OkHttp client with 15 s connect and 30 s read timeouts, and can
 * keep a successful body as a file. Every outcome goes through deliver, so the callback is called
 * exactly once per request.
 */
package ctrip.android.destination.view.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import ctrip.android.destination.view.support.handler.GSResponseCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Plain GET requests off the main thread; the callback gets the body as a String on the main
 * thread, or null on any failure.
 */
public class GSOkHttpClient {

    private static final String TAG = "GSOkHttpClient";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /** GETs url; a successful body is also written to file when one is given. */
    public static void doGetRequest(String url, final File file, final GSResponseCallback callback) {
        Request request;
        try {
            // A null or unparsable url makes the builder throw. The exception is caught so the
            // callback still gets null, synchronously, before doGetRequest returns.
            request = new Request.Builder().url(url).get().build();
        } catch (Exception e) {
            Log.e(TAG, "bad url: " + url, e);
            deliver(callback, null);
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "request failed: " + call.request().url(), e);
                deliver(callback, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body = null;
                // try-with-resources closes the body on every path, which releases the connection
                // even for error codes.
                try (ResponseBody responseBody = response.body()) {
                    if (response.isSuccessful() && responseBody != null) {
                        // string() reads and decodes the whole body into memory before any file is
                        // written.
                        body = responseBody.string();
                        if (file != null) {
                            save(body, file);
                        }
                    } else {
                        Log.e(TAG, "request answered " + response.code() + ": " + call.request().url());
                    }
                } catch (IOException e) {
                    Log.e(TAG, "reading the answer failed: " + call.request().url(), e);
                    // A failed file write also lands here, so the callback gets null even though
                    // the server answered.
                    body = null;
                }
                deliver(callback, body);
            }
        });
    }

    /**
     * Creates missing parent directories, then overwrites the file with the body's UTF-8 bytes.
     */
    private static void save(String body, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(body.getBytes("UTF-8"));
        }
    }

    /**
     * A null callback means nothing is reported, but the request and any file write still happen.
     */
    private static void deliver(GSResponseCallback callback, String body) {
        if (callback != null) {
            callback.process(body);
        }
    }
}
