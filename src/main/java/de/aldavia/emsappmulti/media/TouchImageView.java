package de.aldavia.emsappmulti.media;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted and centred, zooms by pinch between the fitted size
 * and a maximum zoom factor (default 3) and pans with one finger while zoomed. The image edges
 * never move into the view; a side smaller than the view stays centred.
 */
public class TouchImageView extends ImageView {

    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    private float maxZoom = 3f;
    private float zoom = 1f;
    private float baseScale = 1f;
    private float transX;
    private float transY;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                // Keep the point between the fingers where it is.
                transX = detector.getFocusX() - (detector.getFocusX() - transX) * factor;
                transY = detector.getFocusY() - (detector.getFocusY() - transY) * factor;
                applyMatrix();
                return true;
            }
        });
        fitImage();
    }

    /** Sets the largest zoom factor, relative to the fitted image. */
    public void setMaxZoom(float x) {
        maxZoom = Math.max(1f, x);
        if (zoom > maxZoom) {
            zoom = maxZoom;
            applyMatrix();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Shows the whole image centred in the view, at zoom 1. */
    private void fitImage() {
        // Also called from the ImageView constructor, before init has run.
        Drawable d = getDrawable();
        if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        baseScale = Math.min(getWidth() / (float) d.getIntrinsicWidth(),
                getHeight() / (float) d.getIntrinsicHeight());
        zoom = 1f;
        transX = 0;
        transY = 0;
        applyMatrix();
    }

    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float scale = baseScale * zoom;
        transX = clamp(transX, d.getIntrinsicWidth() * scale, getWidth());
        transY = clamp(transY, d.getIntrinsicHeight() * scale, getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(transX, transY);
        setImageMatrix(matrix);
        invalidate();
    }

    /** Centres content smaller than the view; otherwise keeps its edges outside the view. */
    private static float clamp(float trans, float content, float view) {
        if (content <= view) {
            return (view - content) / 2;
        }
        return Math.min(0, Math.max(view - content, trans));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            lastX = ev.getX();
            lastY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (!scaleDetector.isInProgress() && ev.getPointerCount() == 1 && zoom > 1f) {
                transX += ev.getX() - lastX;
                transY += ev.getY() - lastY;
                applyMatrix();
            }
            lastX = ev.getX();
            lastY = ev.getY();
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // The finger that stays down goes on panning from where it is.
            int index = ev.getActionIndex() == 0 ? 1 : 0;
            lastX = ev.getX(index);
            lastY = ev.getY(index);
            break;
        }
        return true;
    }
}
