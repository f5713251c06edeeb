/*
 * WebView that renders HTML strings and resizes its own height to a value the page's script
 * reports through the "HTMLOUT" bridge. Request URLs found exactly in a static map shared by all
 * instances are served from local files, and other requests load normally. Link taps never
 * navigate inside the view: two hosts open through in-app H5 navigation, and other links go to
 * external apps. The bridge stores the height and posts message 0 to mHandler, which then applies
 * it to the layout params.
 */
package ctrip.android.destination.strategy.light.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import ctrip.android.destination.view.h5.GSH5Util;
import ctrip.foundation.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public class GSRichTextView extends WebView {

    /**
     * Must be an Activity when a link to either of the two in-app hosts is tapped, because it is
     * cast to Activity there.
     */
    private Context mContext;
    private final static String ENCODING = "UTF-8";
    /**
     * The height this instance's page reported last.
     */
    private int webviewContentHeight = 0;

    /**
     * Maps a full request URL, matched exactly, to a local file path. All instances share it, and
     * reads and writes lock on the map itself.
     */
    private final static HashMap<String, String> cachingSupportedSchemes = new HashMap<String, String>();

    public GSRichTextView(Context context) {
        super(context);
        mContext = context;
        initData();
    }

    public GSRichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initData();
    }

    public GSRichTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initData();
    }

    /**
     * content must not be null. An empty string is ignored and leaves the current page shown, and
     * the HTML loads against the base URL "about:blank".
     */
    public void setText(String content) {
        if (content.equals("")) {
            return;
        }
        loadDataWithBaseURL("about:blank", content, "text/html", this.ENCODING,
                "");
    }

    /**
     * Merges the entries into the shared map; a URL already present gets the new path, and a null
     * map is ignored.
     */
    public static void addSupportedSchemes(final HashMap<String, String> sourceMap) {
        if (sourceMap != null) {
            synchronized (cachingSupportedSchemes) {
                cachingSupportedSchemes.putAll(sourceMap);
            }
        }
    }

    /**
     * Passing null clears every mapping, which affects all instances, not only this one.
     */
    public static void removeSupportedSchemes(final HashMap<String, String> sourceMap) {
        synchronized (cachingSupportedSchemes) {
            if (sourceMap != null) {
                for (String key : sourceMap.keySet()) {
                    cachingSupportedSchemes.remove(key);
                }
            } else {
                cachingSupportedSchemes.clear();
            }
        }
    }

    void initData() {
        this.getSettings().setDefaultTextEncodingName(this.ENCODING);
        this.getSettings().setDomStorageEnabled(true);
        this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        this.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.getSettings().setJavaScriptEnabled(true);// 调用js方法
        this.setSaveEnabled(true);

        // The page calls HTMLOUT.getContentWidth(...) with its height; JavaScript is enabled just
        // above so that such script can run.
        this.addJavascriptInterface(new ContentHeightBridge(), "HTMLOUT");
        this.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!StringUtil.emptyOrNull(url)) {
                    Uri uri = Uri.parse(url);
                    // Hosts must match exactly, ignoring case, so subdomains of these hosts go to
                    // the external branch.
                    if (uri != null && ("m.travel.example".equalsIgnoreCase(uri.getHost()) || "guide.travel.example".equalsIgnoreCase(uri.getHost()))) {
                        GSH5Util.goByUrl((Activity) mContext, url, "");
                    } else {
                        // Any other non-empty URL goes to an external ACTION_VIEW handler, not
                        // this view; with no app to handle it the tap does nothing.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Returning true for every URL, empty ones included, keeps the WebView from
                // loading the link itself.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Lookup is by the exact full URL, so a differing query string misses and falls
                // through to a normal load.
                if (!TextUtils.isEmpty(url)) {
                    String targetPath;
                    synchronized (cachingSupportedSchemes) {
                        targetPath = cachingSupportedSchemes.get(url);
                    }
                    if (!TextUtils.isEmpty(targetPath)) {
                        // 找到本地文件,尝试读取
                        File targetFile = new File(targetPath);
                        if (targetFile.exists()) {
                            try {
                                // The MIME type comes from the local path's extension, for example
                                // ".png" gives "image/png"; an unknown extension yields null.
                                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(targetPath));
                                FileInputStream inputStream = new FileInputStream(targetFile);
                                return new WebResourceResponse(mimeType, "utf-8", inputStream);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // 有的时候为空,这种情况已经无法区分。直接交由系统处理
                return super.shouldInterceptRequest(view, url);
            }
        });

    }

    /**
     * Built when the view is constructed, so it runs on that thread's looper, normally the UI
     * thread, which lets layout changes happen there.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // 更新浏览器高度
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
                    // The parent must be a LinearLayout for this cast. The reported value is used
                    // directly as the height in pixels, with no density scaling.
                    params.height = webviewContentHeight;
                    setLayoutParams(params);
                    requestLayout();
                    break;
                default:
                    break;
            }
        }

        ;
    };

    // js传回来的html的高度
    class ContentHeightBridge {
        /**
         * value must be a base-10 integer string such as "480"; something like "480.5" makes
         * parseInt throw.
         */
        @JavascriptInterface
        @SuppressLint("NewApi")
        public void getContentWidth(String value) {
            if (value != null) {
                webviewContentHeight = Integer.parseInt(value);

                Log.d("GSRichTextView", "Result from c： " + webviewContentHeight);
                // Bridge calls arrive on a background thread, so the resize is handed to mHandler
                // rather than done here.
                mHandler.sendEmptyMessage(0);
            }
        }
    }

}
