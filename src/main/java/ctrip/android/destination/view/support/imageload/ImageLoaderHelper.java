/*
 * Displays an image through the shared Universal Image Loader singleton, and does nothing for a
 * null view.
 */
package ctrip.android.destination.view.support.imageload;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import ctrip.android.destination.view.GSHomeActivity;

/**
 * Shows an http or file:// image in an ImageView through the image loader.
 */
public class ImageLoaderHelper {

    public static void displayImage(ImageView imageView, String url) {
        if (imageView == null) {
            return;
        }
        // The loader is initialised with the view's context before each display, so callers need
        // no setup of their own.
        GSHomeActivity.initImageLoader(imageView.getContext());
        ImageLoader.getInstance().displayImage(url, imageView);
    }
}
