/*
 * Full-screen picture viewer built in code. goWithActivity packs a start position and the picture
 * list into arguments and opens the viewer in the generic host activity. onCreateView reads them
 * back and builds a black frame with a ViewPager and a bottom caption. An adapter creates one
 * image view per page on demand. Selecting a page rewrites the caption with the 1-based position
 * and the picture's description, and tapping any picture closes the host activity.
 */
package ctrip.android.destination.view.common.bigpicture;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import ctrip.android.destination.view.base.GSBaseFragment;
import ctrip.android.destination.view.common.GSGenericFragmentActivity;
import ctrip.android.destination.view.support.imageload.ImageLoaderHelper;

/**
 * The big-picture viewer: swipes through the pictures, starting at the given one, with the
 * position and each picture's description at the bottom. A tap on a picture closes it.
 */
public class BaseBigPicShowFragment extends GSBaseFragment {

    private static final String KEY_POSITION = "position";
    private static final String KEY_IMAGES = "images";

    /**
     * position is 0-based. The list travels as a Serializable, so ImageInfo must stay Serializable
     * for this to work.
     */
    public static void goWithActivity(Activity activity, int position, ArrayList<ImageInfo> images) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_POSITION, position);
        bundle.putSerializable(KEY_IMAGES, images);
        GSGenericFragmentActivity.start(activity, BaseBigPicShowFragment.class, bundle);
    }

    /**
     * Starts empty, so the page count and caption logic work even when no list was passed.
     */
    private ArrayList<ImageInfo> images = new ArrayList<>();
    private TextView descView;

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PageCode = "big_picture";
        int position = 0;
        Bundle args = getArguments();
        if (args != null) {
            position = args.getInt(KEY_POSITION);
            // The unchecked cast relies on goWithActivity having stored an ArrayList of ImageInfo
            // under this key.
            ArrayList<ImageInfo> list = (ArrayList<ImageInfo>) args.getSerializable(KEY_IMAGES);
            if (list != null) {
                images = list;
            }
        }
        FrameLayout root = new FrameLayout(getActivity());
        root.setBackgroundColor(Color.BLACK);
        ViewPager pager = new ViewPager(getActivity());
        // A view id is what lets the ViewPager save and restore its state, so a generated one is
        // assigned.
        pager.setId(View.generateViewId());
        root.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        descView = new TextView(getActivity());
        descView.setTextColor(Color.WHITE);
        // A semi-transparent black strip (alpha 0x99, about 60%) keeps the white caption readable
        // over any picture.
        descView.setBackgroundColor(0x99000000);
        // 12 dp converted to pixels; at density 2.0 this is 24 px on every side.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        descView.setPadding(padding, padding, padding, padding);
        root.addView(descView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the image view itself, which is what instantiateItem
                // returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing the host activity closes the whole viewer, since it holds only
                        // this fragment.
                        finishCurrentActivity();
                    }
                });
                container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The picture is loaded from this page's allPath through the shared image helper.
                ImageLoaderHelper.displayImage(imageView, images.get(position).allPath);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages the pager drops are removed, so only the pages the pager still keeps stay
                // attached.
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showDescription(position);
            }
        });
        // With no pictures the caption stays blank and showDescription is never called; it would
        // fail on an empty list.
        if (!images.isEmpty()) {
            // Clamps the start position into range. With 3 pictures, 5 becomes 2 and -1 becomes 0.
            position = Math.max(0, Math.min(position, images.size() - 1));
            pager.setCurrentItem(position, false);
            // Called directly so the first page has its caption without waiting for a page change.
            showDescription(position);
        }
        return root;
    }

    private void showDescription(int position) {
        String desp = images.get(position).desp;
        // For position 0 of 3 with description "Lake", the caption reads "1/3  Lake". A null or
        // empty description gives just "1/3".
        descView.setText(String.format(Locale.getDefault(), "%d/%d", position + 1, images.size())
                + (desp == null || desp.isEmpty() ? "" : "  " + desp));
    }
}
