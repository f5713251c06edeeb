/*
 * Draws a translucent blue band across the full width and fades it in and out to point at a strip
 * below. start records where the band goes and runs an animator whose value counts flashes. Each
 * frame turns the fractional part of that value into an alpha on the shared paint and redraws.
 * onDraw paints the band only while that alpha is above zero, and the end listener sets it back to
 * zero.
 */
package ctrip.android.destination.strategy.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay that flashes a band across its width to point at a part of the screen below it.
 */
public class FlashView extends View {

    /**
     * Peak alpha of the band, on the 0 to 255 scale.
     */
    private static final int MAX_ALPHA = 110;
    private final Paint paint = new Paint();
    private int bandTop;
    private int bandHeight;
    private ValueAnimator animator;

    public FlashView(Context context) {
        this(context, null);
    }

    public FlashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0, 158, 225));
        // Alpha starts at zero, so nothing is drawn until start runs.
        paint.setAlpha(0);
    }

    /**
     * Flashes the band from {@code y} (in this view) of the given height {@code times} times
     * within {@code duration} milliseconds.
     */
    public void start(int y, int height, long duration, float times) {
        bandTop = y;
        bandHeight = height;
        if (animator != null) {
            // Cancelling fires the old animator's end listener, which sets alpha 0. That happens
            // before the new animator starts, so the two never write the shared paint at the same
            // time.
            animator.cancel();
        }
        // Each whole unit of the value is one flash. With times 2.5, the band flashes twice and
        // then rises for half a flash before the end listener clears it.
        animator = ValueAnimator.ofFloat(0f, times);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float) animation.getAnimatedValue();
                // sin(pi * fraction) goes 0 to 1 to 0 over each unit. A fraction of 0.5 gives
                // alpha 110, and 0.25 gives 110 * 0.707, which truncates to 77.
                paint.setAlpha((int) (MAX_ALPHA * Math.sin(Math.PI * (v - Math.floor(v)))));
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Reset on end or cancel, because the last frame need not land on a whole number
                // where the sine is zero.
                paint.setAlpha(0);
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The band spans the full width from bandTop down bandHeight pixels, in this view's
        // coordinates.
        if (paint.getAlpha() > 0) {
            canvas.drawRect(0, bandTop, getWidth(), bandTop + bandHeight, paint);
        }
    }
}
