/*
 * Shows a target bitmap centred in the view, with the target's recorded shots numbered in order,
 * its hold point, a circle around the shot group and a reticle at the shot or hold being edited.
 * onSizeReady reads the base class's touch position and isScrolling flag. While a drag is in
 * progress it moves the hold point. Otherwise it converts the touch into target coordinates and
 * then either places the hold through the session or saves the current shot's landing point,
 * regroups and notifies the listener. setShot may arrive before the view has a size, so it sets a
 * flag that onSizeReady replays. computePositions reloads the target and redraws.
 */
package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.velrazo.croberts.mantis.customviews.scalable.BaseScalableView;
import com.velrazo.croberts.mantis.session.LineSegment;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.session.PointTransform;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.SessionStore;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.Target;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.Hashtable;

public class ShotPlacementView extends BaseScalableView {
    private String logTag = "ArcheryPlacementView";

    /**
     * Must be a SessionStore whenever placingShot is true, because onSizeReady casts it before
     * calling placeHold.
     */
    public Session session = null;
    private Target target;
    /**
     * Keyed by target.rangeIndex, which is also used as the drawable resource id, so each bitmap
     * is decoded once and then kept.
     */
    public Hashtable<Integer, Bitmap> bitmapCache = new Hashtable<>();

    /**
     * When true, touches move the target's hold point; when false they move the landing point of
     * the current shot.
     */
    public boolean placingShot = false;
    /**
     * Hides the numbered shot markers and makes the hold point show even while placing.
     */
    public boolean hideShots = false;
    /**
     * While set, onSizeReady returns at once, so touches and a pending setShot are both ignored.
     */
    public boolean suspended = false;
    // Previews in a list set both sizes in px before they are laid out; 0 fits the target to the
    // view.
    public int markerSize = 0;
    public int targetSize = 0;
    /**
     * The first onSizeReady call only lays out, so the touch fields are never taken as a placement
     * on that call.
     */
    private boolean firstLayout = true;

    /**
     * Shot being edited; when not placing it is left out of the numbered markers and drawn as the
     * reticle instead.
     */
    private RecoilShot shot;
    public OnShotPlacedListener listener;
    /**
     * Set by setShot when it is called before the size is known, so that onSizeReady can run it
     * again.
     */
    private boolean pendingNormalize = false;

    public ShotPlacementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Side of the square the target is fitted into: targetSize when set, else the smaller view side
     * minus a margin of 10 dp, or 30 dp once that side exceeds 400 px. For example, a 1080x1500
     * view with a 90 px margin gives 990.
     */
    private int getTargetFrameSize(){
        if (targetSize > 0) return targetSize;
        int size = Math.min(width, height);
        int offset = Utilities.dpToPxInt(10f);
        if (size > 400) offset = Utilities.dpToPxInt(30f);
        return size - offset;
    }

    @Override
    protected void onSizeReady() {
        if (suspended) return;
        // Clearing the flag before replaying setShot lets setShot set it again if the size is
        // still not ready.
        if (pendingNormalize) {
            Logger.logDebug(logTag, "normalize the point now");
            pendingNormalize = false;
            setShot(shot);
        } else {
            Logger.logDebug(logTag, "already good");
        }
        if (target == null) target = Target.defaultTarget();

        // This local shadows the targetSize field and holds the real frame side.
        int targetSize = getTargetFrameSize();
        // touch position relative to the target centre, lifted above the finger
        float xAdjust = touchX - (targetSize / 2f);
        float yAdjust = touchY - (targetSize / 2f) - Utilities.dpToPx(125f);
        if (firstLayout) {
            firstLayout = false;
        } else if (isScrolling) {
            if (placingShot) {
                target.setHoldPoint(new Point2(xAdjust, yAdjust));
            }
        } else {
            // On release the point is normalized against the frame and the target, and then stored
            // through the session.
            if (placingShot) {
                Point2 touchPoint = new Point2(xAdjust, yAdjust);
                Point2 normalizedPoint = PointTransform.normalizeFor(touchPoint, targetSize, targetSize, target);
                target.placeHold((SessionStore)session, normalizedPoint);
            } else if (shot != null) {
                Point2 touchPoint = new Point2(xAdjust, yAdjust);
                Point2 normalizedPoint = PointTransform.normalizeFor(touchPoint, targetSize, targetSize, target);
                shot.saveLandPoint(session, normalizedPoint, target.guid);
                target.regroup(targetSize);
                if (listener != null) listener.onShotPlaced(shot);
            }
        }

        // Runs on every path that gets past the suspended check, so the target is reloaded from
        // the session after each change.
        computePositions();
    }

    @Override
    protected void initViews() {
        super.initViews();
        applyScale = false;
    }

    @Override
    public void computePositions() {
        // Resets the zoom to 1 so that drawTarget scales to exactly the frame size; target must
        // already be non-null, because setTarget calls loadFromCourse on it.
        zoomLevel = 1f;
        setTarget(target, session);
        invalidate();
    }




    /**
     * Fits the bitmap inside a square of targetSize while keeping the width-to-height ratio of
     * target.endPoint, centred on the canvas origin. For example, size 990 with endPoint 200x100
     * gives the rect -495,-247.5,495,247.5.
     */
    protected void drawTarget(Canvas canvas, Target target, float targetSize, boolean glow) {
        Bitmap bitmap = bitmapCache.get(target.rangeIndex);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getContext().getResources(), target.rangeIndex);
            bitmapCache.put(target.rangeIndex, bitmap);
        }




        float width = targetSize / 2f;
        float height = targetSize / 2f;
        float tWidth = target.endPoint.width;
        float tHeight = target.endPoint.height;

        if (tWidth > tHeight) {
            height = targetSize * tHeight / tWidth / 2f;
        } else {
            width = targetSize * tWidth / tHeight / 2f;
        }

        RectF targetRect = new RectF(-width, -height, width, height);

        // The highlight fill goes in before the bitmap, so it only shows through the bitmap's
        // transparent parts.
        if (target.highlighted) {
            paint.setColor(getResources().getColor(R.color.whiteSlight));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(targetRect, paint);
        }

        canvas.drawBitmap(bitmap, null, targetRect, null);
    }

    public void setTarget(Target target, Session session) {
        setTargetAndSession(target, session, false);
    }

    /**
     * With findShot, target.lastShot becomes the current shot, but the base class offsets are not
     * updated as they are in setShot.
     */
    public void setTargetAndSession(Target target, Session session, boolean findShot) {
        this.session = session;
        this.target = target;
        target.loadFromCourse(session, getTargetFrameSize());
        if (findShot) shot = target.lastShot();
    }




    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int targetSize = getTargetFrameSize();

        canvas.save();
        // Moves the origin to the view centre, so every target point below is relative to the
        // centre.
        canvas.translate(width / 2.0f, height / 2.0f);

        drawTarget(canvas, target, zoomLevel * targetSize, false);

        paint.setAlpha(255 * 3/5);

        // The group circle uses the largest segment as its diameter: an outline first, then a
        // faint fill at alpha 38.
        if (!target.groups.isEmpty()) {
            LineSegment groupSegment = target.groups.getLargestRect();
            paint.setStrokeWidth(Utilities.dpToPxInt(2f));
            paint.setColor(getResources().getColor(R.color.heat_red));

            paint.setStyle(Paint.Style.STROKE);

            Point2 segMid = groupSegment.getMidpoint();
            canvas.drawCircle(segMid.x, segMid.y, (float) (groupSegment.getLength() / 2f), paint);

            paint.setAlpha(38);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(segMid.x, segMid.y, (float) (groupSegment.getLength() / 2f), paint);
        }

        // Default reticle position, 20 dp inside the top-left corner of the frame; a 990 px frame
        // with 60 px for 20 dp gives -435.
        float xAdjust = -targetSize / 2f + Utilities.dpToPx(20f);
        float yAdjust = -targetSize / 2f + Utilities.dpToPx(20f);
        // While dragging, the reticle follows the touch with the same 125 dp lift used in
        // onSizeReady.
        if (isScrolling) {
            xAdjust = touchX - (targetSize / 2f);
            yAdjust = touchY - (targetSize / 2f) - Utilities.dpToPx(125f);
        }

        // While placing, the reticle marks the hold instead, so the blue dot is drawn only when
        // not placing or when shots are hidden.
        if (!placingShot || hideShots) {
            if (target.holdPoint != null) {
                Point2 holdPoint = PointTransform.transformFor(target.holdPoint, targetSize, targetSize, target);

                paint.setColor(getResources().getColor(R.color.heat_blue));
                paint.setAlpha(255 * 4/5);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(holdPoint.x, holdPoint.y, Utilities.dpToPxInt(6f), paint);
            }
        }

        if (!hideShots) {
            // Markers are numbered by list position starting at 1; the current shot is skipped
            // when not placing, because the reticle marks it.
            for (int a = 0; a < target.shots.size(); a++) {
                RecoilShot dS = target.shots.get(a);
                if (placingShot || !dS.equals(shot)) {
                    Point2 shotLand = dS.getLandPoint();

                    if (shotLand != null) {
                        Point2 dLand = PointTransform.transformFor(shotLand, targetSize, targetSize, target);

                        paint.setColor(getResources().getColor(R.color.mantisGray));
                        paint.setAlpha(255 * 2/5);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextSize(Utilities.dpToPxInt(8f));
                        canvas.drawCircle(dLand.x, dLand.y, Utilities.dpToPxInt(6f), paint);
                        paint.setStrokeWidth(Utilities.dpToPx(1f));
                        paint.setAlpha(255);
                        paint.setColor(getResources().getColor(R.color.whiteSlight));
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawCircle(dLand.x, dLand.y, Utilities.dpToPxInt(6f), paint);

                        String num = ((a + 1) + "");
                        // Moves the label 2 dp left and down from the marker centre.
                        float xA = Utilities.dpToPxInt(2f);
                        float yA = xA;

                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawText(num, dLand.x - xA, dLand.y + yA, paint);
                    }
                }
            }
        }

        Point2 recentShotPoint = null;
        // While placing, the reticle sits at the hold point unless a drag is in progress or no
        // hold exists. Otherwise it sits at the current shot's landing point, falling back to the
        // touch or the default corner when there is none.
        if (placingShot) {
            if (!isScrolling) {
                if (target.holdPoint != null) {
                    Point2 holdPoint = PointTransform.transformFor(target.holdPoint, targetSize, targetSize, target);
                    xAdjust = holdPoint.x;
                    yAdjust = holdPoint.y;
                }
            }
            recentShotPoint = new Point2(xAdjust, yAdjust);
        } else {
            if (shot != null) {
                if (!isScrolling) {
                    Point2 shotLand = shot.getLandPoint();
                    if (shotLand != null) {
                        Point2 dLand = PointTransform.transformFor(shotLand, targetSize, targetSize, target);
                        xAdjust = dLand.x;
                        yAdjust = dLand.y;
                    }
                }
                recentShotPoint = new Point2(xAdjust, yAdjust);
            }
        }

        // The reticle has a violet 5 dp ring and a 7 dp ring (blue while placing, lime otherwise).
        // Its 20 dp scan ring doubles to 40 dp during a drag and is drawn gray at double stroke,
        // then white at single stroke.
        if (recentShotPoint != null) {
            paint.setColor(getResources().getColor(R.color.violet));
            paint.setStrokeWidth(Utilities.dpToPx(2f));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(recentShotPoint.x, recentShotPoint.y, Utilities.dpToPxInt(5f), paint);
            if (placingShot) {
                paint.setColor(getResources().getColor(R.color.heat_blue));
            } else {
                paint.setColor(getResources().getColor(R.color.heat_lime));
            }
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(recentShotPoint.x, recentShotPoint.y, Utilities.dpToPxInt(7f), paint);

            paint.setColor(getResources().getColor(R.color.mantisGray));
            float scanSize = Utilities.dpToPxInt(20f);
            if (isScrolling) scanSize *= 2f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth * 2f);
            canvas.drawCircle(recentShotPoint.x, recentShotPoint.y, scanSize, paint);

            paint.setColor(getResources().getColor(R.color.whiteSlight));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(recentShotPoint.x, recentShotPoint.y, scanSize, paint);
        }

        canvas.restore();
    }

    /**
     * Before sizing, this only records the shot and defers. After sizing, it sets the base class
     * offsets to the shot's landing point in pixels, or to the same 20 dp corner default used in
     * onDraw.
     */
    public void setShot(RecoilShot shot) {
        this.shot = shot;
        if (!sizeInitialized) {
            Logger.logDebug(logTag, "WAIT WAIT WE need to draw first");
            pendingNormalize = true;
        } else {
            int targetSize = getTargetFrameSize();
            Point2 shotPoint = null;
            if (shot != null) {
                shotPoint = shot.getLandPoint();
            }
            if (shotPoint != null) {
                Point2 dPoint = PointTransform.transformFor(shotPoint, targetSize, targetSize, target);
                offsetX = dPoint.x;
                offsetY = dPoint.y;
            } else {
                offsetX = -targetSize / 2f + Utilities.dpToPxInt(20f);
                offsetY = offsetX;
            }
        }
    }

    public interface OnShotPlacedListener {
        void onShotPlaced(RecoilShot shot);
    }
}
