/*
 * Configures the shared Universal Image Loader singleton once. The configuration gives loading,
 * empty and failure placeholder drawables and turns on memory and disk caching. Screens that show
 * pictures through the loader then get these defaults. The class holds only this static start-up
 * step.
 */
package ctrip.android.destination.view;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ctrip.android.destination.strategy.R;

/**
 * The destination home's shared start-up: the image loader every destination screen uses.
 */
public class GSHomeActivity {

    /** Sets up the image loader once; later calls do nothing. */
    public static synchronized void initImageLoader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        // Returning when the loader is already initialised makes repeat calls harmless, and
        // synchronized stops two threads from both passing this check. A null context skips setup
        // and leaves the loader uninitialised for a later call.
        if (loader.isInited() || context == null) {
            return;
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.common_pic_loading_s)
                .showImageForEmptyUri(R.drawable.common_pic_no_image_s2)
                .showImageOnFail(R.drawable.common_pic_load_fail_s2)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The application context keeps the singleton from holding on to the calling screen. The
        // pool size caps concurrent loads at three threads.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(options)
                .threadPoolSize(3)
                .build();
        loader.init(config);
    }
}
