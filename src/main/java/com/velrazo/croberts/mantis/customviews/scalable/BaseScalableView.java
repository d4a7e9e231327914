/*
 * Abstract base for views whose content can be panned and pinch-zoomed. Touches pass first to a
 * GestureDetector for taps and scroll detection, then to a ScaleGestureDetector. Each event
 * handled further down folds the drag delta into offsetX/offsetY and the pinch factor into
 * baseScale. It then calls the subclass's onSizeReady and notifies changeListener. Subclasses
 * supply onSizeReady and computePositions, and use computeScale to fit a bounding box into the
 * frame at the current zoom.
 */
package com.velrazo.croberts.mantis.customviews.scalable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import com.velrazo.croberts.mantis.session.FrameSize;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.model.shotgun.BoundingBox;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

public abstract class BaseScalableView extends View {
    public int width;
    public int height;
    protected ScaleGestureDetector scaleDetector;
    protected float scale = 1f;
    protected float baseScale = 1f;
    protected Paint paint;
    public float offsetY = 0;
    public float offsetX = 0;
    protected float strokeWidth;
    protected float pointRadius;
    protected float dragDx = 0;
    protected float dragDy = 0;
    protected float lastX = -1;
    protected float lastY = -1;
    protected int activePointerId = -1;
    protected Bitmap markerBitmap;
    protected Bitmap redMarkerBitmap;
    protected float zoomLevel = 1f;
    protected float touchX, touchY;
    protected float minScale = 0.2f;
    protected boolean prefEnabled = false;
    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initializers. The marker bitmap follows the theme, and prefEnabled is read only once, here.
     */
    protected void initViews() {
        gestureDetector = new GestureDetector(getContext(), new GestureListener());

        this.setLayerType(LAYER_TYPE_SOFTWARE, null);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        strokeWidth = Utilities.dpToPx(3f);
        pointRadius = Utilities.dpToPx(2.25f);

        if (ShooterSettings.getInstance().isLightTheme()) {
            markerBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.gray_x);
        } else {
            markerBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.red_x);
        }
        redMarkerBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.real_red_x);

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleScalableListener());
        prefEnabled = ShooterSettings.getInstance().isTraceAutozoom();
    }

    public BaseScalableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Leaves scale untouched and does not invalidate; the caller must trigger a redraw.
     */
    public void resetTransform() {
        offsetY = offsetX = 0;
        baseScale = 1;
    }

    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;

        // onSizeReady runs only on the first size change; after that, onTouchEvent calls it for
        // each event it handles.
        if (!sizeInitialized) {
            sizeInitialized = true;
            onSizeReady();
        }
    }


    /**
     * Fits the box to the frame width unless that would overflow the height. For a 1000×500 frame,
     * offset 20 and a 10×4 box, the scaled height is 400, so the result is 980/10 = 98 px per
     * unit. A 10×8 box gives 480/8 = 60. Dividing by w/baseScale multiplies the result by the user
     * zoom. An empty box returns 1.
     */
    public float computeScale(FrameSize options, BoundingBox box, float offset) {
        if (!box.isEmpty())
        {
            float w = box.getWidth();
            float h = box.getHeight();
            float aspect = options.width / w;
            float adjusted_height = aspect * h;
            float frameScale;

            if (adjusted_height <= options.height) {
                frameScale = options.width - offset;
            } else {
                frameScale = options.height - offset;
                w = h;
            }

            // Flooring the fitted dimension at minScale keeps a tiny box from producing a huge
            // scale.
            if (w < minScale) w = minScale;
            float scale = frameScale / (w / baseScale);
            return scale;
        } else {
            return 1;
        }
    }

    public float computeDefaultScale(BoundingBox box) {
        // Leaves a 20 dp margin inside the view's own size.
        return computeScale(new FrameSize(this.width, this.height), box, Utilities.dpToPxInt(20f));
    }

    protected boolean sizeInitialized = false;
    protected boolean applyScale = true;


    /**
     * Multiplies scale and both pan offsets by each pinch step, so the pan distance grows with the
     * zoom; onTouchEvent later moves scale into baseScale.
     */
    private class ScaleScalableListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scale *= detector.getScaleFactor();
            offsetX *= detector.getScaleFactor();
            offsetY *= detector.getScaleFactor();
            Logger.logDebug("BaseScalableView", "offset: " + offsetX + ", "  + offsetY + " scaler: " + scale);
            return true;
        }
    }
    public void clearData() {
    }

    public interface ChangeListener {

        void onChanged();
    }

    public ChangeListener changeListener = null;

    protected abstract void onSizeReady();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled view pass touches on to its parents.
        if (disabled) {
            return false;
        }
        // A gesture the tap/scroll detector reports as handled skips pinch and drag processing; an
        // ACTION_UP consumed there must still clear isScrolling.
        if (gestureDetector.onTouchEvent(event)) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                isScrolling = false;
            }
            return true;
        }

        // While touch is locked and no scroll is in progress, the event is consumed without
        // panning or zooming.
        if (!touchLocked || isScrolling){
            scaleDetector.onTouchEvent(event);
        } else {
            return true;
        }

        final int action = MotionEventCompat.getActionMasked(event);
        float x, y;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!touchLocked) {
                    isScrolling = true;
                }
                x = event.getX();
                y = event.getY();

                lastX = x;
                lastY = y;

                activePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                x = event.getX();
                y = event.getY();
                touchX = x;
                touchY = y;

                float dx = (x - lastX);
                float dy = (y - lastY);

                // Movement is accumulated here and applied to the offsets after the switch.
                dragDx += dx;
                dragDy += dy;

                lastX = x;
                lastY = y;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                isScrolling = false;
                int pointerIndex = event.getActionIndex();
                if (event.getPointerId(pointerIndex) == activePointerId) {
                    // The active pointer went up, continue tracking with the other one
                    int newIndex = pointerIndex == 0 ? 1 : 0;
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                    activePointerId = event.getPointerId(newIndex);
                }
                break;
            case MotionEvent.ACTION_UP:
                activePointerId = -1;
                isScrolling = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                isScrolling = false;
                break;
        }

        // Runs for every event that gets this far, including ACTION_DOWN. The drag moves into the
        // offsets and scale moves into baseScale, then both reset, so scale only ever holds one
        // event's factor. For example, a factor of 1.1 turns baseScale 2 into 2.2.
        offsetX += dragDx;
        offsetY += dragDy;

        dragDx = 0;
        dragDy = 0;
        // With applyScale off, the pinch factor is discarded, but onScale has already scaled the
        // offsets.
        if (applyScale) {
            baseScale *= scale;
        }
        scale = 1;
        onSizeReady();

        if (this.changeListener != null) {
            this.changeListener.onChanged();
        }
        return true;
    }
    protected boolean touchLocked = false;
    public boolean isScrolling = false;
    public boolean disabled = false;
    private GestureDetector gestureDetector;

    /**
     * Hook for subclasses; the point is in raw view coordinates, with no pan or zoom applied.
     */
    protected void onTap(Point2 point) {

    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Logger.logDebug("BaseScalableView", "onSingleTapUp");
            Point2 adjustedPoint = new Point2(event.getX(), event.getY());
            onTap(adjustedPoint);
            return true;
        }

        /**
         * Returning false lets scroll events continue to the drag handling; this only raises
         * isScrolling.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            isScrolling = true;
            return false;
        }
    }

    public abstract void computePositions();
}
