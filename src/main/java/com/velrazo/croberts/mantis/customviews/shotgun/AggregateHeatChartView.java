/*
 * Charts velocity against sample index for one chosen shot position, collected from many sets into
 * a TraceBuilder. addMatchingPoints feeds the builder, and computePositions maps the builder's
 * point count and max velocity onto the view size before rebuilding its paths. onDraw recomputes
 * when flagged, then draws the baseline, heat paths, time ticks, coloured holster paths and
 * markers. Touch is disabled, so the base pan and zoom never apply.
 */
package com.velrazo.croberts.mantis.customviews.shotgun;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSet;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunShot;
import com.velrazo.croberts.mantis.model.shotgun.TraceBuilder;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.text.DecimalFormat;

public class AggregateHeatChartView extends BaseShotgunTraceView {
    private String TAG = "AggregateHeatChartView";
    public TraceBuilder traceBuilder = new TraceBuilder();

    public float pointSpacing;
    public float heightScale;



    public String filterName = null;
    public Integer filterId = null;
    public boolean needsUpdate = true;
    /**
     * Shot numbers are 1-based within a set; only the shot at index selectedIndex − 1 is
     * collected.
     */
    public int selectedIndex = 1;

    private boolean hasSize() {
        return (width > 0 && height > 0);
    }

    public AggregateHeatChartView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawBaseline(Canvas canvas, float yHeight) {
        canvas.drawLine(0, yHeight, width, yHeight, paint);
    }

    public void clearData() {
        traceBuilder.reset();
        invalidate();
    }

    private DecimalFormat format = new DecimalFormat("#0.00");
    private boolean pendingLayout = false;

    /**
     * Runs from the base constructor, before this class's field initializers. Setting disabled
     * makes onTouchEvent return false.
     */
    protected void initViews() {
        super.initViews();

        this.disabled = true;
        this.showOnlyKeyMarkers = true;
        this.markerSize = 10;

        ViewTreeObserver vto = getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Removes itself so it fires only once. The height is stored 20 dp short via
                    // setHeight, and any computePositions call made before layout is replayed now.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    width = getWidth();
                    setHeight(getHeight());
                    if (pendingLayout) {
                        computePositions();
                    }
                }
            });
        }
    }

    /**
     * Without a size, it only records that a layout is pending; the global layout listener
     * performs it later.
     */
    public void computePositions() {
        if (!hasSize()) {
            pendingLayout = true;
            return;
        }

        float usableHeight = this.height;

        Logger.logDebug(TAG, "There are " + traceBuilder.getPointCount()  + " points to point");

        // For example, width 600 and 300 points give 2 px per point, and height 200 with a max
        // velocity of 50 gives 4 px per unit. originY sits at the bottom, so higher velocities
        // plot higher up.
        pointSpacing = (float)width / (traceBuilder.getPointCount());
        heightScale = usableHeight / traceBuilder.getMaxVelocity();
        traceBuilder.originY = usableHeight;
        traceBuilder.originX = 0;
        traceBuilder.xScale = pointSpacing;
        traceBuilder.yScale = heightScale;
        traceBuilder.width = width;
        traceBuilder.rebuild();
    }

    public void addMatchingPoints(ShotgunSet set) {
        for (int i=0; i<set.getShots().size(); i++) {
            if (selectedIndex == (i + 1)) {
                ShotgunShot trace =  set.getShots().get(i);
                // A null filter matches any shot; both the numeric position and the letter must
                // match when set.
                if (filterId == null || filterId == trace.position) {
                    if (filterName == null || filterName.equals(trace.positionLetter)) {
                        if (selectedIndex == i + 1) {
                            traceBuilder.addSample(trace);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only empties the velocity list and does not redraw; reset() in clearData clears the builder
     * as a whole.
     */
    public void clearTraces() {
        traceBuilder.velocities.clear();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Layout is recomputed once per requestRedraw or setSelected, not on every frame.
        if (needsUpdate) {
            needsUpdate = false;
            computePositions();
        }

        float usableHeight = this.height;

        paint.setStrokeWidth(strokeWidth);

        paint.setColor(getResources().getColor(R.color.lightGray));
        drawBaseline(canvas, usableHeight);

        paint.setColor(getResources().getColor(R.color.mantisGray));
        Logger.logDebug(TAG, "Chart has " + traceBuilder.getPointCount() + " points");

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.cellGray));

        Logger.logDebug(TAG, traceBuilder.heatHolsters.getPoints().size() +  " points in the high path");
        for (int i=0; i<traceBuilder.heatHolsters.getPoints().size(); i++) {
            if (i % 100 == 0) {
                Logger.logDebug(TAG, "HighPoint: " + traceBuilder.heatHolsters.getPoints().get(i).toString());
            }
        }

        canvas.drawPath(traceBuilder.heatHolsters.getPath(), paint);
        canvas.drawPath(traceBuilder.outlineHolster.getPath(), paint);

        paint.setColor(getResources().getColor(R.color.whiteSlight));

        paint.setStrokeWidth(Utilities.dpToPxInt(1));

        // Put the tick marks.
        int count = 0;
        // Ticks are counted from the last point back, so count measures distance from the right
        // end. Every 5th point gets a 3 dp tick and every 50th a 6 dp tick with a label of
        // count/100; for example, count 50 reads "0.50s". The rightmost long tick (count 0) has no
        // label.
        for (int i=traceBuilder.getPointCount() -1; i >= 0; i--) {
            float x = pointSpacing * i;
            int h = 3;
            if (count % 50 == 0) {
                h = 6;
            }
            if (h == 6 || count % 5 == 0) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(x, 0, x, Utilities.dpToPxInt(h), paint);
            }
            if (h == 6 && count != 0) {
                float ms = ((float)count) / 100f;
                String timeStamp = format.format(ms) + "s";
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(Utilities.dpToPxInt(6));
                canvas.drawText(timeStamp, x - Utilities.dpToPxInt(6), h + Utilities.dpToPxInt(13), paint);
            }
            count++;
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        for (ColoredPath t : traceBuilder.holsters) {
            paint.setColor(getResources().getColor(t.color));
            canvas.drawPath(t.getPath(), paint);
        }

        paint.setStyle(Paint.Style.FILL);

        drawMarkers(canvas, traceBuilder.summation.trail, traceBuilder.summation.scaledPoints, false);
    }


    public void requestRedraw() {
        needsUpdate = true;
        invalidate();
    }

    /**
     * The stored height is 20 dp less than the view, and that value serves as both the baseline
     * and the chart height.
     */
    public void setHeight(float height) {
        this.height = (int)(height - Utilities.dpToPxInt(20));
    }

    public void setSelected(ShotgunShot shot) {
        traceBuilder.setScope(shot);
        requestRedraw();
    }
}
