/*
 * Draws a grey ring, an optional blue progress arc, and a state picture in the centre. Each state
 * method swaps the picture and decides whether the arc is drawn. setProgress only stores a clamped
 * percentage, so state and progress can be set in any order. Both setters invalidate, so onDraw
 * always uses the latest pair.
 */
package ctrip.android.destination.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import ctrip.android.destination.strategy.R;

/**
 * A guide's download indicator: a ring that fills with the progress, around a picture of what a
 * tap does (download, pause, resume, done, update).
 */
public class GSCircleLoadingView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int progress;
    private boolean showProgress;
    private Drawable picture;

    public GSCircleLoadingView(Context context) {
        this(context, null);
    }

    public GSCircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both rings are 2 dp wide, and onDraw insets by this width so the stroke is not clipped.
        float stroke = 2 * context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.parseColor("#DDDDDD"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.parseColor("#099FDE"));
        // A new view starts in the not-downloaded state, with no arc.
        setReadyLodingPic();
    }

    public void setProgress(int progress) {
        // Clamped to 0 to 100: 150 is stored as 100, and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /** Not downloaded yet: a tap downloads. */
    public void setReadyLodingPic() {
        // Progress is kept rather than reset; it is just not drawn in this state.
        setPicture(R.drawable.gs_strategy_light_download_download, false);
    }

    /** Downloading: the ring shows the progress, a tap pauses. */
    public void setLoadingPic() {
        setPicture(R.drawable.gs_strategy_light_download_pause, true);
    }

    /** Paused: the ring keeps the progress, a tap resumes. */
    public void setpausePic() {
        setPicture(R.drawable.gs_strategy_light_download_resume, true);
    }

    /** Downloaded. */
    public void setAllDownPic() {
        setPicture(R.drawable.gs_strategy_light_download_success, false);
    }

    /** Downloaded, with a newer version on the server. */
    public void setUpdatePic() {
        setPicture(R.drawable.gs_strategy_light_download_update, false);
    }

    private void setPicture(int resId, boolean showProgress) {
        this.picture = ContextCompat.getDrawable(getContext(), resId);
        this.showProgress = showProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The largest square that fits inside the padding. A view not yet laid out has size 0 and
        // draws nothing.
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Example: a 48 px square with a 4 px stroke gives half 20, which is a 40 px oval centred
        // in the content.
        float half = size / 2f - ringPaint.getStrokeWidth();
        arcRect.set(cx - half, cy - half, cx + half, cy + half);
        canvas.drawOval(arcRect, ringPaint);
        if (showProgress && progress > 0) {
            // The arc starts at 12 o'clock and sweeps clockwise; progress 25 gives a 90 degree
            // arc.
            canvas.drawArc(arcRect, -90, 360f * progress / 100f, false, progressPaint);
        }
        if (picture != null) {
            // The picture is a square with side half times 1.1, which is 22 px in that example,
            // centred on the ring.
            int inner = (int) (half * 1.1f);
            picture.setBounds((int) cx - inner / 2, (int) cy - inner / 2, (int) cx + inner / 2, (int) cy + inner / 2);
            picture.draw(canvas);
        }
    }
}
