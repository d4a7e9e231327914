/*
 * Turns a locked touch drag into a "finger" point measured from the view center. The point is
 * lifted by fingerOffsetY, and the view draws a crosshair there while a drag is in progress.
 * computePositions updates frameSize and the finger from the parent's touchX and touchY. The
 * listener receives the raw touch when the size becomes ready, and each tap through
 * onFingerDragged. set() chooses the image face whose scaled size drives frameSize, and may zero
 * the zoom margin for tall images. resetDrag ends a drag and removes the crosshair.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.velrazo.croberts.mantis.archery.TargetFace;
import com.velrazo.croberts.mantis.session.FrameSize;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

public class ArcheryCoordinateView extends TargetView {

    public interface CoordinateListener{
        void onPositionChanged(Point2 tapped);
        void onFingerDragged(Point2 tapped);
    }

    private String logTag = "ArcheryCoordinateView";
    public CoordinateListener listener;
    /**
     * This stays null until computePositions runs. After that, both dimensions are even.
     */
    public FrameSize frameSize = null;
    private TargetFace frameSource;
    private Point2 finger = new Point2(0,0);
    public boolean hideFinger = false;
    // The finger point is lifted this far above the touch so the crosshair stays visible
    public float fingerOffsetY = Utilities.dpToPx(125f);

    public ArcheryCoordinateView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);

        initViews();
    }

    @Override
    protected void onSizeReady(){
        computePositions();
        if( listener != null ){
            // This reports the raw touch coordinates, not the center-relative finger.
            listener.onPositionChanged(new Point2(touchX, touchY));
        }
    }

    @Override
    protected void onTap(Point2 tapped){
        if( listener != null ){
            listener.onFingerDragged( tapped );
        }
    }

    @Override
    public void initViews(){
        super.initViews();
        // The flag is set after the parent's setup, so this value is the one left in place.
        touchLocked = true;
    }

    public Point2 getCenter()
    {
        float targetLeft = finger.x + 0;
        float targetTop = finger.y + 0;

        // A new point is returned each time, so callers cannot move the finger through the result.
        return new Point2(targetLeft, targetTop);
    }

    /**
     * Ends the current drag: the scrolling state and the pan collected while dragging are cleared.
     */
    public void resetDrag(){
        isScrolling = false;
        resetTransform();
        // The redraw lets onDraw see that isScrolling is false, so the crosshair is dropped.
        invalidate();
    }

    public Point2 getFinger(){
        return finger;
    }

    public FrameSize getImageFrameSize(){
        int baseSize = getTargetFrameSize();

        // Without a face the frame is a square of the base size. With one, the face scales it.
        return frameSource == null ?
                new FrameSize((float)baseSize, baseSize) :
                frameSource.getScaledSize(baseSize);
    }

    @Override
    public void computePositions(){
        // The zoom is fixed at 1 on every layout pass.
        zoomLevel = 1.0f;
        FrameSize displaySize = getImageFrameSize();
        double fieldPixelWidth = ( displaySize.width - getZoomMargin() ) / 2f;
        double fieldPixelHeight = ( displaySize.height - getZoomMargin() ) / 2f;

        //trim it to an even number for the math to work well
        int pw = (int) fieldPixelWidth;
        int ph = (int) fieldPixelHeight;

        // Halving, truncating and doubling forces even sizes. For example, a width of 1001 with a
        // margin of 100 gives 450.5, then 450, then 900.
        frameSize = new FrameSize(pw * 2, ph * 2);

        // A touch at exactly (0,0) counts as no touch, and the previous finger is kept.
        if( touchX != 0 || touchY != 0 ){
            double targetLeft = (double)width / 2f;
            double targetTop = (double)height / 2f;
            float ta = (float) targetTop;

            ta = touchY - ta;
            ta -= fingerOffsetY;
            // For example, a view of 1080 by 1920, a touch at (540, 1200) and an offset of 300 px
            // give a finger of (0, −60), just above the center.
            finger = new Point2( touchX - (float) targetLeft, ta);
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        if( height == 0 && width == 0 ){
            return;
        }
        sizeInitialized = true;

        canvas.save();
        canvas.translate(width / 2f, height / 2f);

        // Every early return restores first, so each save is matched.
        if( !isScrolling ){
            canvas.restore();
            return;
        }

        if (hideFinger){
            canvas.restore();
            return;
        }

        // The canvas origin is at the view center, so the center-relative finger is drawn
        // directly.
        drawCrosshair(canvas, finger);
        canvas.restore();
    }

    public void set(TargetFace face){
        frameSource = face;
        FrameSize imageSize = face.getScaledSize(getTargetFrameSize());
        Logger.logDebug(logTag, width+" x "+height+" -- "+(imageSize.height - imageSize.width)+" > "+getZoomMargin());
        // An image taller than it is wide by more than the margin drops the margin. For example,
        // 800 by 1000 with a margin of 150 gives 200 > 150, so the margin is set to 0. Nothing is
        // recomputed until computePositions runs again.
        if( (imageSize.height - imageSize.width) > getZoomMargin() ){
            Logger.logDebug(logTag, "Go to zero");
            setZoomMargin(0);
        } else {
            Logger.logDebug(logTag, "Stay zoom margin");
        }
    }
}
