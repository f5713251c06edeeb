/*
 * Lets the single child scroller be dragged past either end by scrolling this layout itself, then
 * animates the offset back. onInterceptTouchEvent watches each gesture and, through
 * startPullIfNeeded, takes it over once the finger has moved beyond the touch slop toward an end
 * the child can no longer scroll. From then on onTouchEvent moves the offset at half the finger's
 * speed and reports each step. On up or cancel the listener may be asked to hand the pull on, and
 * releaseActionUp animates to zero. The fields pulling, releasing and pullDirection are shared by
 * both touch paths and the animator.
 */
package ctrip.android.destination.strategy.light.widget.pull;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds a scrolling view (the page list) and lets it be pulled past its top and bottom. The offset
 * is its own scroll y: negative when pulled down past the top, positive when pulled up past the
 * bottom. On release the pull may be handed on (turning the page), then springs back to zero.
 */
public class MPullLayout extends FrameLayout {

    /**
     * Consulted once per release, and only when the offset is nonzero and its size reaches
     * interruptMinDealt(); distance is the absolute offset and allDistance the signed one, so its
     * sign gives the direction.
     */
    public interface OnInterruptActionListener {
        /**
         * Whether a release after this pull hands it on.
         */
        boolean isInterruptActionUp(int distance, int allDistance);

        /**
         * Called only after isInterruptActionUp returned true, before the spring-back starts, with
         * the same two values.
         */
        void onInterruptActionUp(int distance, int allDistance);

        /**
         * The least pull, in pixels, that is handed on.
         */
        int interruptMinDealt();
    }

    /**
     * Fraction of finger movement turned into offset: a 40 px drag moves the offset 20 px.
     */
    private static final float DRAG_RATE = 0.5f;
    /**
     * Length of the spring-back animation in milliseconds.
     */
    private static final int RELEASE_DURATION = 300;

    /**
     * Least finger travel from the down point, in pixels, before a pull may start; taken from the
     * platform's scaled touch slop.
     */
    private final int touchSlop;
    private OnOverScrollListener onOverScrollListener;
    private OnInterruptActionListener onInterruptActionListener;
    private boolean enablePull = true;
    /**
     * True from the move that starts a pull until the release; while true, onInterceptTouchEvent
     * claims the gesture.
     */
    private boolean pulling;
    /**
     * True while the spring-back animator runs; it blocks new pulls and a second animator.
     */
    private boolean releasing;
    /** -1 for a pull down past the top, 1 for a pull up past the bottom. */
    private int pullDirection;
    /**
     * Y of the latest down, the base for the slop test.
     */
    private float downY;
    /**
     * Y of the previous handled move; each move adds only the change since then.
     */
    private float lastY;

    public MPullLayout(Context context) {
        this(context, null);
    }

    public MPullLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnOverScrollListener(OnOverScrollListener listener) {
        this.onOverScrollListener = listener;
    }

    public void setOnInterruptActionListener(OnInterruptActionListener listener) {
        this.onInterruptActionListener = listener;
    }

    /**
     * Whether a new gesture may start a pull; a pull under way goes on.
     */
    public void setEnablePull(boolean enablePull) {
        this.enablePull = enablePull;
    }

    /**
     * The signed pull offset, which is this layout's own scroll y.
     */
    public int getCurrentY() {
        return getScrollY();
    }

    /**
     * Springs back from the current offset to zero (a spring-back under way goes on).
     */
    public void releaseActionUp() {
        // Cleared first so the gesture ends even when a spring-back is already running and this
        // call returns early.
        pulling = false;
        if (releasing) {
            return;
        }
        releasing = true;
        // Animates from wherever the offset stands now, e.g. from -120 to 0 over 300 ms.
        ValueAnimator releaser = ValueAnimator.ofInt(getScrollY(), 0);
        releaser.setDuration(RELEASE_DURATION);
        releaser.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
                // Steps report target 0 with the finger up; the step at zero is skipped here and
                // left to onAnimationEnd, so zero is reported once.
                if (getScrollY() != 0) {
                    report(0, false);
                }
            }
        });
        releaser.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the final scroll so a new gesture can pull again; scrollTo(0, 0)
                // pins exactly zero whatever the last animated value was.
                releasing = false;
                scrollTo(0, 0);
                report(0, false);
            }
        });
        releaser.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // Every gesture resets the base point and the pull flag, and a listener that also
            // implements OnComputeScrollListener sees the down.
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                pulling = false;
                if (onOverScrollListener instanceof OnComputeScrollListener) {
                    ((OnComputeScrollListener) onOverScrollListener).onActionDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                startPullIfNeeded(ev);
                break;
            default:
                break;
        }
        // Returning true once a pull starts sends the rest of the gesture to onTouchEvent and
        // cancels it for the child.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the down; returning true keeps the gesture here so
                // later moves can still start a pull.
                downY = lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Not pulling yet: this move only tests for a start, and the scrolling begins with
                // the next move.
                if (!pulling) {
                    startPullIfNeeded(ev);
                    return true;
                }
                // lastY minus the new y is positive for an upward move, which raises the offset;
                // e.g. offset -40 and the finger moving down 30 px gives -40 + (int) -15 = -55.
                int y = getScrollY() + (int) ((lastY - ev.getY()) * DRAG_RATE);
                // Clamps to the side the pull began on, so dragging back past the start stops at 0
                // instead of crossing into the opposite overscroll.
                y = pullDirection < 0 ? Math.min(y, 0) : Math.max(y, 0);
                lastY = ev.getY();
                scrollTo(0, y);
                report(y, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The listener sees every release, pulled or not.
                if (onOverScrollListener instanceof OnComputeScrollListener) {
                    ((OnComputeScrollListener) onOverScrollListener).onActionUp();
                }
                if (pulling) {
                    // Signed offset at release, e.g. -180 after a 180 px pull down; distance is
                    // then 180, the value compared with interruptMinDealt().
                    int all = getScrollY();
                    int distance = Math.abs(all);
                    OnInterruptActionListener l = onInterruptActionListener;
                    if (l != null && all != 0 && distance >= l.interruptMinDealt() && l.isInterruptActionUp(distance, all)) {
                        l.onInterruptActionUp(distance, all);
                    }
                    // Springs back whether or not the pull was handed on.
                    releaseActionUp();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Direction follows canScrollVertically: a finger moving down (dy > 0) means pulling past the
     * top, -1. A start needs pulls enabled, no spring-back running, travel beyond the slop and a
     * child unable to scroll further that way. lastY is reset to the current y so the slop
     * distance itself does not jump the offset.
     */
    private void startPullIfNeeded(MotionEvent ev) {
        float dy = ev.getY() - downY;
        int direction = dy > 0 ? -1 : 1;
        if (enablePull && !releasing && Math.abs(dy) > touchSlop && !canChildScroll(direction)) {
            pulling = true;
            pullDirection = direction;
            lastY = ev.getY();
        }
    }

    /**
     * False when there is no child, so an empty layout can always be pulled.
     */
    private boolean canChildScroll(int direction) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child != null && child.canScrollVertically(direction);
    }

    /**
     * Tells the listener the target and current offsets, and whether a finger is still down.
     */
    private void report(int targetY, boolean isTouching) {
        if (onOverScrollListener != null) {
            // targetY is the clamped drag value while touching, and 0 during the spring-back.
            onOverScrollListener.onOverScroll(targetY, getScrollY(), isTouching);
        }
    }
}
