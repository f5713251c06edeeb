/*
 * Pages slide vertically instead of horizontally. A page transformer cancels the horizontal offset
 * ViewPager applies and adds an equal vertical one, and the over-scroll edge effect is turned off.
 * The pager itself never handles touch, so page changes come only from code. setCustomDuration
 * installs ViewPagerFixedSpeedScroller into ViewPager's private mScroller by reflection, so every
 * scroll then lasts that fixed duration; until it is called, the stock scroller's timing applies.
 */
package ctrip.android.destination.strategy.light.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * 竖向滑动翻页控件，自身不处理触摸事件
 */

public class VerticalViewPager extends ViewPager {

    /**
     * Only reported by getCustomDuration; the 750 default has no effect on scrolling until
     * setCustomDuration installs the scroller.
     */
    private int customDuration = 750;
    private boolean isEnableTouch = true;


    public VerticalViewPager(Context context) {

        super(context);
        init();
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public boolean isEnableTouch() {
        return isEnableTouch;
    }

    public void setEnableTouch(boolean isEnableTouch) {
        this.isEnableTouch = isEnableTouch;
    }

    /*
    触摸关闭时不分发viewpager的触摸事件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With touch disabled, the event is dropped without dispatch, so neither the pager nor its
        // child pages receive it.
        if (!isEnableTouch()) {
            Log.w("devuser", "viewpager:dispatchTouchEvent:return true");
            return false;
        } else {
            Log.w("devuser", "viewpager:dispatchTouchEvent:return super.dispatchTouchEvent");
            return super.dispatchTouchEvent(ev);
        }
    }

    private void init() {
        //设置切换动画

        setPageTransformer(true, new SlideFadePageTransformer());
        //取消ViewPager边缘效果
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    //设置切换动画
    private class SlideFadePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            // position is the page's offset from the current page in page widths: 0 is centred, -1
            // is one page to the left, and 1 is one page to the right.
            if (position < -1) { // [-Infinity,-1)
                // 此页已移出屏幕左边

                view.setAlpha(0);
            } else if (position <= 1) { // [-1,1]

                // Example: at position 0.5 on a page 1080 by 1920, X translation is -540, undoing
                // ViewPager's shift, and Y translation is 960, half a page down.
                view.setAlpha(1);
                // 抵消水平方向的滑动
                view.setTranslationX(view.getWidth() * -position);
                // 这句实现垂直方向滑动
                view.setTranslationY(view.getHeight() * position);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Viewpager 滑动速率设置
     */
    public static class ViewPagerFixedSpeedScroller extends Scroller {
        private int customDuration = 750;

        public static void setViewPager(ViewPager viewPager, int customDuration) {
            try {
                // The field is looked up by name. On any failure the stack trace is printed and
                // the pager keeps its own scroller.
                Field mScroller = ViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);
                ViewPagerFixedSpeedScroller scroller = new ViewPagerFixedSpeedScroller(viewPager.getContext(), new AccelerateInterpolator());
                mScroller.set(viewPager, scroller);
                scroller.setCustomDuration(customDuration);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public ViewPagerFixedSpeedScroller(Context context) {
            super(context);
        }

        public ViewPagerFixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Both overloads discard the caller's duration and use customDuration, which is read
            // on each call, so setting it after installation still takes effect.
            super.startScroll(startX, startY, dx, dy, customDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, customDuration);
        }

        public void setCustomDuration(int customDuration) {
            this.customDuration = customDuration;
        }

        public int getCustomDuration() {
            return this.customDuration;
        }
    }

    public void setCustomDuration(int customDuration) {
        this.customDuration = customDuration;
        ViewPagerFixedSpeedScroller.setViewPager(this, customDuration);
    }

    public int getCustomDuration() {
        return this.customDuration;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Always false, even with touch enabled. Together with onInterceptTouchEvent returning
        // false, the pager never starts a drag, and touches only reach child pages.
        Log.w("devuser", "viewpager:onTouchEvent:return false");
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.w("devuser", "viewpager:onInterceptTouchEvent:return false");
        return false;
    }


}
