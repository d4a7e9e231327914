/*
 * Abstract scalable view that shotgun trace views extend to draw event marker icons, a highlighted
 * start-to-shot segment and fading pulse rings on a canvas. initViews loads the icon bitmaps and
 * the alert type list that drawMarkers reads, so it must run before any drawing. drawMarkers and
 * drawShotSegment both take a flag list whose index fields point into a list of positioned points,
 * and they skip flags whose index is outside that list. All drawing goes through the inherited
 * shared paint, and each method changes its color, style, alpha or stroke width without resetting
 * every one of them.
 */
package com.velrazo.croberts.mantis.customviews.shotgun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.velrazo.croberts.mantis.customviews.scalable.BaseScalableView;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.model.shotgun.HeatShot;
import com.velrazo.croberts.mantis.model.shotgun.ShotFlag;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunController;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunShot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

abstract public class BaseShotgunTraceView extends BaseScalableView {

    // Flag types that denote problems within the shot, drawn with warning icons
    protected ArrayList<String> alertTypes;
    // Point around which pulse rings are drawn
    protected Point2 highlightPoint;
    protected String logTag = "BaseShotgunTraceView";
    protected Bitmap shotIcon;
    protected Bitmap startIcon;
    protected Bitmap mountIcon;
    protected Bitmap lockonIcon;
    protected Bitmap warningIcon;
    /**
     * Sequence number that flags must match for drawMarkers to draw them; SHOT flags from other
     * sequences still pass while allowAllShots is true.
     */
    protected int shotgunSetId = 1;

    // Whether shot flags of other shots in the set are drawn as well
    protected boolean allowAllShots = true;

    /**
     * When true, drawMarkers draws only SHOT, MOUNT and START flags, so no lock-on or warning
     * icons appear.
     */
    public boolean showOnlyKeyMarkers = false;

    /**
     * Marker edge length in dp, converted to pixels on each drawMarkers call, so a subclass can
     * change it in initViews before the first draw.
     */
    @SuppressWarnings("WeakerAccess")
    public int markerSize = 14;

    @SuppressWarnings({"WeakerAccess", "unused"})
    public BaseShotgunTraceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only redraws; subclasses override this to reset their own state as well.
     */
    @Override
    protected void onSizeReady() {
        invalidate();
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Flag types not in this list get no icon at all in drawMarkers' fallback branch.
        alertTypes = new ArrayList<>();
        alertTypes.add("PRESHOT");
        alertTypes.add("WRONG_DIRECTION");
        alertTypes.add("HOOKING");
        alertTypes.add("LOW_HOLD_POINT");
        alertTypes.add("NOODLING");
        alertTypes.add("JERKY");

        // Icons are decoded once at their own size and are scaled into the marker bounds at draw
        // time.
        shotIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.real_red_x);
        startIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.go_white);
        mountIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.mount_white);
        warningIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.warning_18);
        lockonIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.lockon_75);
    }

    /**
     * Draw fading concentric rings around a point
     * @param canvas to draw in
     * @param center in view of rings
     * @param scaleVal multiplier
     */
    public void drawPulseRings(Canvas canvas, Point2 center, double scaleVal) {
        // Draws 20 rings with radius i * 5 * scaleVal, except ring 0 at 0.5 * scaleVal, and alpha
        // 180 - 9i; with scaleVal 2, ring 1 has radius 10 and alpha 171, and ring 19 has radius
        // 190 and alpha 9.
        paint.setStrokeWidth(Utilities.dpToPxInt(2));
        paint.setColor(ContextCompat.getColor(getContext(), R.color.mantisRed));
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 20; i++) {
            double radius = i * 5f * scaleVal;
            if (i == 0) {
                radius = 0.5d * scaleVal;
            }
            paint.setAlpha(180 - (i * 9));
            canvas.drawCircle(center.x, center.y, (float)radius, paint);
        }
        // Restores full opacity so later drawing with the shared paint is not faded; the color,
        // style and stroke set here stay in place.
        paint.setAlpha(255);
    }

    /**
     * Draw marker icons for shot, mount, lock-on, start and warning flags
     * @param canvas to draw in
     * @param metadata points to index through
     * @param positions points represent index locations in flag metadata
     * @param hasHighlight if the display is currently using a highlighted points section
     */
    protected void drawMarkers(Canvas canvas, ArrayList<ShotFlag> metadata, ArrayList<HeatShot> positions, boolean hasHighlight) {
        // Indices that already hold an icon. Only the warning branch checks it, so a warning is
        // skipped where an earlier flag drew an icon, while shot, mount, lock-on and start icons
        // can stack on one point.
        ArrayList<Integer> drawnIcons = new ArrayList<>();

        int markerDen = markerSize;
        Logger.logDebug(logTag, "MARKER_SIZE is " + markerDen);
        // With markerSize 14, each icon fills a 14 dp square centered on its point.
        float markerWidth = Utilities.dpToPx(markerDen);

        for (int i = 0; i < metadata.size(); i++) {
            ShotFlag code = metadata.get(i);
            // Example with shotgunSetId 2: a MOUNT flag of sequence 1 is always skipped, while a
            // SHOT flag of sequence 1 is drawn only while allowAllShots is true.
            if (code.index < 0 || code.index >= positions.size() ||
                    (!code.type.equals("SHOT") && code.sequence != shotgunSetId) ||
                    (code.type.equals("SHOT") && code.sequence != shotgunSetId && !allowAllShots)) {
                continue;
            }
            if (showOnlyKeyMarkers && !code.type.equals("SHOT") && !code.type.equals("MOUNT") && !code.type.equals("START")) {
                continue;
            }

            Point2 positionAnnotation = positions.get(code.index);
            // Passing a null source rectangle to drawBitmap scales the whole bitmap into these
            // bounds.
            RectF bounds = new RectF(positionAnnotation.x - (markerWidth / 2f), positionAnnotation.y - (markerWidth / 2f), positionAnnotation.x + (markerWidth / 2f), positionAnnotation.y + (markerWidth / 2f));

            // First, attempt to draw shot marks and mount marks...
            if (code.type.equals("SHOT")) {
                drawnIcons.add(code.index);
                canvas.drawBitmap(shotIcon, null, bounds, paint);
            } else if (code.type.equals("MOUNT")) {
                drawnIcons.add(code.index);
                canvas.drawBitmap(mountIcon, null, bounds, paint);
            } else if (code.type.equals("LOCKON")) {
                drawnIcons.add(code.index);
                canvas.drawBitmap(lockonIcon, null, bounds, paint);
            } else if (code.type.equals("ZERO_ACCELERATION")) {
                // These flag types draw nothing and do not claim the index, so a later warning can
                // still be drawn there.
                continue;
            } else if (code.type.equals("MAX_VELOCITY")) {
                continue;
            } else if (code.type.equals("START")) {
                drawnIcons.add(code.index);
                canvas.drawBitmap(startIcon, null, bounds, paint);
            } else {
                // Any other marker is an alert-level shooting error. It is drawn when no highlight
                // is shown and no icon has yet been drawn here.
                if (!hasHighlight && alertTypes.contains(code.type) && !drawnIcons.contains(code.index)) {
                    drawnIcons.add(code.index);
                    canvas.drawBitmap(warningIcon, null, bounds, paint);
                }
            }
        }
    }

    /**
     * Draw a special path segment highlighted from start to end points.
     * @param canvas to draw in
     * @param metadata to pull point locations from
     * @param positions contains point locations
     * @param scaleVal multiplier
     */
    protected void drawShotSegment(Canvas canvas, ArrayList<ShotFlag> metadata, ArrayList<HeatShot> positions, double scaleVal) {
        // Both ends stay null unless matching flags are found below.
        Point2 start = null;
        Point2 end = null;

        // Uses the globally selected shot's sequence, not shotgunSetId. It defaults to 1 when no
        // shot is selected.
        ShotgunShot currentShot = ShotgunController.getInstance().getSelectedShot();
        int shotId = 1;
        if (currentShot != null) {
            shotId = currentShot.sequence;
        }

        // The last SHOT flag sets the end. The start is the first START, but any MOUNT overrides
        // it and the last MOUNT wins: flags START@3, MOUNT@10, SHOT@40 give the segment 10 to 40.
        for (ShotFlag point : metadata) {
            if (point.sequence != shotId) {
                continue;
            }
            if (point.index < 0 || point.index >= positions.size()) {
                continue;
            }
            Point2 base = positions.get(point.index);
            if (point.type.equals("SHOT")) {
                end = base;
            } else if ((start == null && point.type.equals("START")) || point.type.equals("MOUNT")) {
                start = base;
            }
        }
        // With either end missing nothing is drawn, including the pulse rings.
        if (start == null || end == null) {
            Logger.logDebug(logTag, "Start and end not found");
            return;
        }

        Logger.logDebug(logTag, "Start and end FOUND!");
        float deltaX = Math.abs(start.x - end.x);
        float deltaY = Math.abs(start.y - end.y);
        // tooSmall holds when either extent is under one scale unit; with scaleVal 20, deltaX 300
        // and deltaY 15 give 0.75 < 1. The bounding boxes are then skipped and the bar gets an
        // outline instead.
        boolean tooSmall = deltaY / scaleVal < 1. || deltaX / scaleVal < 1.0;
        float initialLeft = Math.min(start.x, end.x);
        float initialTop = Math.min(start.y, end.y);
        float angle = (float) Utilities.angleDegrees(end, start);
        double length = Utilities.distance(start, end);

        // The bar spans -height to length + height along its axis, so it is scaleVal thick and
        // reaches half that thickness past both ends.
        float height = (float)(0.5 * scaleVal);
        RectF inner = new RectF(0f - height, 0f - height, (float) length + height, height);
        // Moves the origin to start and rotates it so the bar lies along the x axis; restore must
        // run before the line and boxes, which use view coordinates.
        canvas.save();
        canvas.translate(start.x, start.y);
        canvas.rotate(angle);
        paint.setColor(getResources().getColor(R.color.lightGray));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(inner, paint);
        if (tooSmall) {
            paint.setColor(getResources().getColor(R.color.whiteSlight));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(inner, paint);
        }
        // Leaves the style on STROKE for the center line and boxes drawn below.
        paint.setStyle(Paint.Style.STROKE);
        canvas.restore();

        // The center line uses half the normal stroke width.
        paint.setStrokeWidth(strokeWidth / 2f);
        paint.setColor(getResources().getColor(R.color.mantisGray));
        canvas.drawLine(start.x, start.y, end.x, end.y, paint);

        if (!tooSmall) {
            paint.setColor(getResources().getColor(R.color.mantisGray));
            paint.setStrokeWidth((float) (2 * scaleVal));
            // The axis-aligned bounding box is grown by half the stroke width, 2 * scaleVal, so
            // the stroke sits just outside the segment's extent.
            RectF outer = new RectF(initialLeft - paint.getStrokeWidth() / 2f, initialTop - paint.getStrokeWidth() / 2f,
                    initialLeft + deltaX + paint.getStrokeWidth() / 2f, initialTop + deltaY + paint.getStrokeWidth() / 2f);
            canvas.drawRect(outer, paint);
        }
        // Rings are drawn after the outer box and before the inner box, so the inner box lies on
        // top of them.
        if (highlightPoint != null) {
            drawPulseRings(canvas, highlightPoint, scaleVal);
        }

        if (!tooSmall) {
            paint.setStrokeWidth(Utilities.dpToPxInt(1));
            paint.setColor(getResources().getColor(R.color.whiteSlight));
            RectF inner2 = new RectF(initialLeft, initialTop, initialLeft + deltaX, initialTop + deltaY);
            canvas.drawRect(inner2, paint);
        }
        // Only the stroke width is restored; color and style keep their last values.
        paint.setStrokeWidth(strokeWidth);
    }

}
