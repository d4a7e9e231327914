/*
 * Draws a stacked horizontal bar at the bottom of the view that splits one shot's samples into
 * five scoring zones, with a seconds scale along the top and an indicator circle the user can
 * drag. setShot clears the counts and puts each sample into one zone. computePositions then sets
 * zoomLevel so that the five segments together fill the padded width. onDraw lays the segments out
 * from the lowest zone to the bullseye, anchors a marker and the seconds scale where the bullseye
 * segment begins, and places the indicator at touchFraction. Touches clamp touchFraction to 0–1
 * and go through onSizeReady, which reports the fraction to the listener and redraws.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velrazo.croberts.mantis.customviews.scalable.BaseScalableView;
import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.archery.ArcheryShotAnalyzer;
import com.velrazo.croberts.mantis.archery.ScoredArrow;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

public class ArcheryTimeView extends BaseScalableView {
    /**
     * initViews replaces both defaults with dp-converted pixel values during construction.
     */
    public float horizontalPadding = 14f;
    public float barHeight = 24f;

    /**
     * Width left for the bar after padding on both sides; set in computePositions.
     */
    public float usableWidth;
    /**
     * Counts are floats so they can be multiplied by zoomLevel directly; after setShot, shotCount
     * equals the sum of the five zone counts.
     */
    public float shotCount, lowestZoneCount, lowZoneCount, midZoneCount, highZoneCount, bullseyeCount;
    /**
     * Indicator position as a fraction of usableWidth, kept within 0 to 1 by onTouchEvent.
     */
    public float touchFraction = 0;

    /**
     * Receives touchFraction on every onSizeReady call, which includes every touch event.
     */
    public TimeListener listener;

    public ArcheryTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Draws only the top and bottom edges of a segment, as two horizontal lines in the paint's
     * current colour and alpha; the ColoredPath colour is not applied to the paint. It also sets
     * the stroke width to 2dp, so the strokeWidth set before each call does not reach these edges.
     */
    private void drawBox(Canvas canvas, float startX, float width, float startY,
                         float height) {
        paint.setStrokeWidth(Utilities.dpToPx(2f));
        ColoredPath path = new ColoredPath(R.color.whiteSlight);
        path.addPoint(new Point2(startX, startY));
        path.addPoint(new Point2(startX + width, startY));

        ColoredPath pathB = new ColoredPath(R.color.whiteSlight);
        pathB.addPoint(new Point2(startX, startY + height));
        pathB.addPoint(new Point2(startX + width, startY + height));

        canvas.drawPath(path.getPath(), paint);
        canvas.drawPath(pathB.getPath(), paint);
    }

    @Override
    public void clearData() {
        super.clearData();

        lowestZoneCount = 0;
        lowZoneCount = 0;
        midZoneCount = 0;
        highZoneCount = 0;
        bullseyeCount = 0;

        shotCount = 0;
        // Resetting touchFraction moves the indicator back to the left end for the next shot.
        touchFraction = 0;
    }

    @Override
    protected void onSizeReady() {
        // Touch handling also comes through here, so the listener hears the new fraction before
        // positions are recomputed.
        if (listener != null) {
            listener.onFractionChanged(touchFraction);
        }
        computePositions();
    }

    @Override
    protected void initViews() {
        super.initViews();

        horizontalPadding = Utilities.dpToPx(14f);
        barHeight = Utilities.dpToPx(24f);
    }

    @Override
    public void computePositions() {
        this.usableWidth = width - (horizontalPadding * 2);
        // zoomLevel is pixels per sample. With usableWidth 916px and 458 samples it is 2, so each
        // sample adds 2px to its zone's segment and the five segments end exactly at usableWidth.
        this.zoomLevel = this.usableWidth / shotCount;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until the view has a size; the inherited sizeInitialized flag is set
        // only once drawing goes ahead.
        if (height == 0 && width == 0) {
            return;
        }

        sizeInitialized = true;

        canvas.save();
        // Moves the origin to the left padding, barHeight plus 2dp above the bottom, so the
        // segments below are drawn at y 0..barHeight in local coordinates.
        canvas.translate(horizontalPadding, height - barHeight - Utilities.dpToPx(2f));

        float startX = 0;

        paint.setColor(this.getResources().getColor(R.color.heat_teal60));
        // Alpha 102 gives each segment a fill of about 40%, and 178 gives the edges drawn after it
        // about 70%.
        paint.setAlpha(102);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new RectF(0, 0, startX + (lowestZoneCount * zoomLevel), barHeight), paint);

        paint.setAlpha(178);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        drawBox(canvas, 0, lowestZoneCount * zoomLevel, 0, barHeight);
        // startX adds up the segment widths, so each zone begins where the previous one ends.
        startX += lowestZoneCount * zoomLevel;

        paint.setColor(this.getResources().getColor(R.color.heat_green60));
        paint.setAlpha(102);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new RectF(startX, 0, startX + (lowZoneCount * zoomLevel), barHeight), paint);

        paint.setAlpha(178);
        paint.setStyle(Paint.Style.STROKE);
        drawBox(canvas, startX, lowZoneCount * zoomLevel, 0, barHeight);
        startX += lowZoneCount * zoomLevel;

        paint.setColor(this.getResources().getColor(R.color.heat_yellow60));
        paint.setAlpha(102);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new RectF(startX, 0, startX + (midZoneCount * zoomLevel), barHeight), paint);

        paint.setAlpha(178);
        paint.setStyle(Paint.Style.STROKE);
        drawBox(canvas, startX, midZoneCount * zoomLevel, 0, barHeight);
        startX += midZoneCount * zoomLevel;

        paint.setColor(this.getResources().getColor(R.color.heat_orange60));
        paint.setAlpha(102);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new RectF(startX, 0, startX + (highZoneCount * zoomLevel), barHeight), paint);

        paint.setAlpha(178);
        paint.setStyle(Paint.Style.STROKE);
        drawBox(canvas, startX, highZoneCount * zoomLevel, 0, barHeight);
        startX += highZoneCount * zoomLevel;

        paint.setColor(this.getResources().getColor(R.color.heat_red60));
        paint.setAlpha(102);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new RectF(startX, 0, startX + (bullseyeCount * zoomLevel), barHeight), paint);

        paint.setAlpha(178);
        paint.setStyle(Paint.Style.STROKE);
        drawBox(canvas, startX, bullseyeCount * zoomLevel, 0, barHeight);

        // startX is not advanced past the bullseye segment, so from here on it marks where that
        // segment begins; the marker and the time axis are anchored there.
        paint.setAlpha(255);

        // Restoring drops the bar translation, so the marker, axis and indicator use full view
        // coordinates and add horizontalPadding themselves.
        canvas.restore();

        // Marker on line
        float markerSize = Utilities.dpToPx(14);

        // The marker is centred horizontally on the start of the bullseye segment, 22dp above the
        // bottom.
        float markerLeft = horizontalPadding + startX - (markerSize / 2f);
        float markerTop = height - Utilities.dpToPx(22f);
        RectF markerRect = new RectF(markerLeft, markerTop,
                                     markerLeft + markerSize, markerTop + markerSize);

        canvas.drawBitmap(markerBitmap, null, markerRect, paint);

        // Now draw the timing axis
        float timeBeginX = horizontalPadding + startX;
        // Ticks are drawn at the top of the view: a 4dp line with a label at 14dp.
        float timeEndX = horizontalPadding;

        int counter = 0;
        paint.setColor(this.getResources().getColor(R.color.whiteSlight));
        paint.setStrokeWidth(Utilities.dpToPx(1f));
        // Ticks step leftwards from the anchor every 100 samples (100 × zoomLevel px), labelled
        // 0s, 1s, 2s… until they pass the left padding. With zoomLevel 2 they are 200px apart.
        while (timeBeginX > timeEndX) {
            ColoredPath timeAxisLine = new ColoredPath(R.color.whiteSlight);
            timeAxisLine.addPoint(new Point2(timeBeginX, 0));
            timeAxisLine.addPoint(new Point2(timeBeginX, Utilities.dpToPx(4f)));

            String counterText = counter + "s";

            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(timeAxisLine.getPath(), paint);
            if (counter < 10) {
                paint.setTextSize(Utilities.dpToPxInt(10f));
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(counterText, timeBeginX - Utilities.dpToPx(4f), Utilities.dpToPx(14f), paint);

            counter++;
            timeBeginX -= (100f * zoomLevel);
        }

        // The second pass starts one step right of the anchor so 0s is not drawn twice, and counts
        // 1s, 2s… rightwards up to the end of usableWidth.
        timeBeginX = horizontalPadding + startX;
        timeBeginX += (100f * zoomLevel);
        timeEndX = usableWidth + horizontalPadding;
        counter = 1;

        while (timeBeginX < timeEndX) {
            ColoredPath timeAxisLine = new ColoredPath(R.color.whiteSlight);
            timeAxisLine.addPoint(new Point2(timeBeginX, 0));
            timeAxisLine.addPoint(new Point2(timeBeginX, Utilities.dpToPx(4f)));

            String counterText = counter + "s";

            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(timeAxisLine.getPath(), paint);
            paint.setTextSize(Utilities.dpToPxInt(10f));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(counterText, timeBeginX - Utilities.dpToPx(4f), Utilities.dpToPx(14f), paint);

            counter++;
            timeBeginX += (100f * zoomLevel);
        }

        // Indicator
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.mantisRed));
        // The indicator centre sits touchFraction of the way along usableWidth; 0.5 puts it at the
        // middle of the bar.
        float circleX = (usableWidth * touchFraction) + horizontalPadding;
        float circleY = height - Utilities.dpToPx(14f);
        canvas.drawCircle(circleX, circleY, Utilities.dpToPx(10f), paint);

        // A white outline is drawn over the same circle after the red fill.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.whiteSlight));
        canvas.drawCircle(circleX, circleY, Utilities.dpToPx(10f), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps the touch x to a fraction of the padded width. With width 1000px and 42px padding,
        // x 500 gives (500 − 42) / 916 = 0.5.
        float fraction = (event.getX() - horizontalPadding) / (width - (horizontalPadding * 2));

        touchFraction = fraction;
        if (touchFraction < 0) {
            touchFraction = 0;
        } else if (touchFraction > 1) {
            touchFraction = 1;
        }

        // Every event action, not only moves, updates the fraction. Returning true keeps the rest
        // of the gesture coming to this view.
        onSizeReady();
        return true;
    }

    public void setShot(ArcheryShotAnalyzer shot) {
        // Counts are cleared first, so a null shot leaves an empty bar.
        clearData();

        if (shot != null) {
            this.shotCount = (float) shot.samples.size();

            for (ScoredArrow point : shot.samples) {
                // Flags are checked from red down to green and only the first true one counts, so
                // each sample lands in exactly one zone; a sample with none set goes to
                // lowestZoneCount.
                if (point.isRedZone) {
                    bullseyeCount += 1f;
                } else if (point.isOrangeZone) {
                    highZoneCount += 1f;
                } else if (point.isYellowZone) {
                    midZoneCount += 1f;
                } else if (point.isGreenZone) {
                    lowZoneCount += 1f;
                } else {
                    lowestZoneCount += 1f;
                }
            }
        }

        computePositions();
    }

    /**
     * Receives the indicator position as a fraction from 0 to 1.
     */
    public interface TimeListener {
        void onFractionChanged(float fraction);
    }
}
