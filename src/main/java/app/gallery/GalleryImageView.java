/*
 * Image view that keeps its own zoom factor and transform matrix. A pinch detector scales the
 * matrix around the focus point within 1x to 4x, and while zoomed, single-finger moves translate
 * it. At 1x the view draws with FIT_CENTER, and when zoomed it draws with MATRIX from zoomMatrix.
 * Touch handling also stops the parent from intercepting while zoomed or while more than one
 * finger is down.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Page view of the picture viewers: a pinch zooms the image (1x to 4x) around the fingers, and
 * while zoomed one finger drags it, without the pager taking the gesture. A new image starts
 * unzoomed.
 */
public class GalleryImageView extends ImageView {

    /**
     * Holds the zoomed transform only while zoom is above 1; each pinch that starts from 1x resets
     * it from the image matrix currently drawn.
     */
    public final Matrix zoomMatrix = new Matrix();
    public float zoom = 1f;
    /**
     * Last position of the tracked finger, updated on every event so that the next move adds only
     * its own delta.
     */
    public float lastX, lastY;
    public final ScaleGestureDetector scaleDetector;

    public GalleryImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (zoom == 1f) {
                    // Starts from the fitted image as it is drawn now.
                    zoomMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // The target scale is clamped to [1, 4] and divided by the current zoom to give
                // this step. At zoom 3.5 with a detector factor of 1.5, the target 5.25 is clamped
                // to 4, and the step is 4/3.5 ≈ 1.143.
                float factor = Math.max(1f, Math.min(4f, zoom * detector.getScaleFactor())) / zoom;
                zoom *= factor;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Reaching the lower clamp returns to FIT_CENTER, so any pan left in the matrix
                // stops being drawn.
                if (zoom == 1f) {
                    setScaleType(ScaleType.FIT_CENTER);
                } else {
                    setImageMatrix(zoomMatrix);
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        zoom = 1f;
        // Every new drawable resets to 1x and the fitted layout, so a view given another image
        // starts unzoomed.
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees each event first, so isInProgress below already reflects the
        // current pinch.
        scaleDetector.onTouchEvent(event);
        // When the first finger lifts, the next event's first pointer is the one left: go on from it.
        int p = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        float x = event.getX(p), y = event.getY(p);
        // Panning happens only above 1x and never during a pinch, so two-finger moves only scale.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && zoom > 1f && !scaleDetector.isInProgress()) {
            zoomMatrix.postTranslate(x - lastX, y - lastY);
            setImageMatrix(zoomMatrix);
        }
        lastX = x;
        lastY = y;
        if (getParent() != null) {
            // While zoomed or pinching, the drag is this view's and not a page swipe.
            getParent().requestDisallowInterceptTouchEvent(zoom > 1f || event.getPointerCount() > 1);
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
