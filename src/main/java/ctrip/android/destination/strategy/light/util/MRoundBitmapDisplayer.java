package ctrip.android.destination.strategy.light.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import ctrip.android.destination.strategy.R;

public class MRoundBitmapDisplayer extends RoundedBitmapDisplayer {

	public MRoundBitmapDisplayer(int roundPixels, int margin) {
		super(roundPixels, margin);
	}

	public MRoundBitmapDisplayer(int roundPixels) {
		super(roundPixels);
	}
	
	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		// Any other ImageAware is rejected before drawing.
		if (!(imageAware instanceof ImageViewAware)) {
			throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
		}

		// Radius is scaled into bitmap pixels so the corners look about cornerRadius on screen: a
		// 400x300 bitmap in a 200x200 view gives min(2.0, 1.5) = 1.5, so radius 10 becomes 15. A
		// view not laid out yet (zero size) keeps the radius unscaled.
		float scaleBitmap = imageAware.getWidth() > 0 && imageAware.getHeight() > 0 ? Math.min((float)bitmap.getWidth() / imageAware.getWidth(), (float)bitmap.getHeight()  / imageAware.getHeight()) : 1;
		imageAware.setImageDrawable(new RoundedDrawable(bitmap, (int)(scaleBitmap*cornerRadius), margin));
	}
	
	/**
	 * Each call builds new options with its own displayer.
	 */
	public static DisplayImageOptions getCtripRoundDisplayImageOption(int roundPixels, int margin) {
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.common_pic_loading_s)
		.showImageForEmptyUri(R.drawable.common_pic_no_image_s2)
		.showImageOnFail(R.drawable.common_pic_load_fail_s2) // 图片加载失败的显示图
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
	    .displayer(new MRoundBitmapDisplayer(roundPixels, margin))
		.build();
	}
}
