package com.velrazo.croberts.mantis.customviews.shotgun;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import com.velrazo.croberts.mantis.model.shotgun.ShotgunSet;
import com.velrazo.croberts.mantis.model.shotgun.SummationTrace;
import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.text.DecimalFormat;

/**
 * Display a set of charted points (line graph) constructed from the values in the heat chart.
 */

public class HeatChartView extends BaseShotgunTraceView {
    /**
     * The trace whose smoothed path and points this view draws; computePositions fills in its
     * offsets and spans.
     */
    public SummationTrace chart = new SummationTrace();
    public float pointSpacing = 1f;
    public float yScale = 1f;
    private float chartHeight = 0;
    public float chartWidth = 0;
    public boolean showTimeAxis = false;
    public boolean showLabels = false;
    private DecimalFormat decimalFormat = new DecimalFormat("#0.0");
    /**
     * Set when computePositions runs before the view has a size, so the first layout pass can run
     * it again.
     */
    private boolean redrawPending = false;

    @SuppressWarnings({"WeakerAccess", "unused"})
    public HeatChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * chartHeight is the view height minus 20dp, so a view 20dp tall or less counts as having no
     * size.
     */
    private boolean hasSize() {
        return chartWidth > 0 && chartHeight > 0;
    }

    /**
     * Draw a single horizontal line for the x-axis
     */
    private void drawHorizontalLine(Canvas canvas, float yPos) {
        canvas.drawLine(0, yPos, chartWidth, yPos, paint);
    }

    /**
     * Clear all data from the trace
     */
    @Override
    public void clearData() {
        chart.reset();
        invalidate();
    }

    /**
     * Set default view fields
     */
    @Override
    protected void initViews() {
        super.initViews();
        markerSize = 7;
        disabled = true;
        logTag = "HeatChartView";
        strokeWidth = Utilities.dpToPx(1.5f);
        Logger.logDebug(logTag, "MARKER_SIZE is " + markerSize);

        // The listener removes itself on first layout, so it runs once. Later size changes do not
        // update chartWidth or chartHeight.
        final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    chartWidth = getWidth();
                    setHeight(getHeight());
                    if (redrawPending) {
                        computePositions();
                    }
                }
            });
        }
    }

    /**
     * Return the y value that the x-axis is drawn at.
     * @return value
     */
    public float getZeroLine() {
        // Example at 1 px per dp with chartHeight 200: the midline case gives 110 and the bottom
        // case gives 210. Both lie 10dp below their reference line.
        float baseLinePoint = chartHeight;
        if (usesMidline()) {
            baseLinePoint = (chartHeight / 2f) + Utilities.dpToPx(10f);
            Logger.logDebug(logTag, "Draw midline " + chartHeight + " -- " + baseLinePoint);
        } else {
            baseLinePoint = chartHeight + Utilities.dpToPxInt(10f);
            Logger.logDebug(logTag, "Draw bottom line " + chartHeight + " -- " + baseLinePoint);
        }
        return baseLinePoint;
    }

    /**
     * Calculate view paths based on new values
     */
    @Override
    public void computePositions() {
        if (!hasSize()) {
            Logger.logDebug(logTag, "Draw later!");
            redrawPending = true;
            return;
        }

        // Bottom-aligned charts scale values against twice the chart height. Midline charts use
        // the chart height minus 10dp.
        float drawingHeight = chartHeight * 2f;
        if (usesMidline()) {
            drawingHeight = chartHeight - Utilities.dpToPxInt(10f);
        }

        int totalValues = (int) chart.settings.getTotalPoints();
        // Example: 300px across 150 points gives 2px per point. Zero points gives an infinite
        // float spacing, not an exception.
        pointSpacing = chartWidth / (float)(totalValues);
        yScale = drawingHeight / chart.settings.getMaxMetric(chart.axis, chart.metric);

        // The zero line goes into offsetX and offsetY stays 0. No drift is applied, and the spans
        // carry the spacing and the vertical scale.
        chart.offsetY = 0f;
        chart.offsetX = getZeroLine();
        chart.spanX = pointSpacing;
        chart.spanY = yScale;
        chart.driftX = 0f;
        chart.driftY = 0f;
        chart.buildSmoothPath();
        invalidate();
    }

    /**
     * Set the incoming shotgun set and complete the drawing of the view
     * @param shotgunSet - data for chart
     */
    public void setData(ShotgunSet shotgunSet) {
        // Unlike setShotgunSet, this leaves shotgunSetId unchanged, so marker filtering keeps the
        // previous set.
        chart.applyValues(shotgunSet);
        computePositions();
    }

    /**
     * Draw the view using the base draw methods.
     * @param canvas to draw in
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Logger.logDebug(logTag, "DRAWING");

        // With no points, nothing is drawn beyond the base view, not even the zero line.
        if (chart.points.isEmpty()) {
            return;
        }

        float zeroLine = getZeroLine();
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(getResources().getColor(R.color.lightGray));
        drawHorizontalLine(canvas, zeroLine);

        // Add labels for positive and negative value if this view has them
        if (showLabels) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(Utilities.dpToPxInt(16f));
            float horizontalOffset = Utilities.dpToPx(10f);
            String posLabel = chart.getPositiveLabel();
            if(posLabel != null){
                canvas.drawText(posLabel, horizontalOffset, zeroLine - Utilities.dpToPxInt(10), paint);
            }
            String negLabel = chart.getNegativeLabel();
            if(negLabel != null){
                canvas.drawText(negLabel, horizontalOffset, zeroLine + Utilities.dpToPxInt(20), paint);
            }
        }

        paint.setColor(getResources().getColor(R.color.mantisGray));
        Logger.logDebug(logTag, "Chart has " + chart.scaledPoints.size() + " points");
        paint.setColor(getResources().getColor(R.color.whiteSlight));
        paint.setStrokeWidth(Utilities.dpToPxInt(1));
        if (showTimeAxis) {
            // Draw the time axis markings
            int time = 0;
            // Walks from the last point to the first, so time 0 sits at the right edge and counts
            // up toward the left.
            for (int i = chart.scaledPoints.size() - 1; i >= 0; i--) {
                float cx = i * pointSpacing;
                int td = 3;
                // Every 5th point gets a 3dp tick and every 50th a 6dp tick. Each 6dp tick after 0
                // is labelled time/100, e.g. 50 gives "0.5s" and 100 gives "1.0s".
                if (time % 50 == 0) {
                    td = 6;
                }
                if (td == 6 || time % 5 == 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(cx, 0, cx, Utilities.dpToPxInt(td), paint);
                }
                // Add seconds label at full second marks
                if (td == 6 && time != 0) {
                    String secondsVal = decimalFormat.format(time / 100f) + "s";
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(Utilities.dpToPxInt(6));
                    canvas.drawText(secondsVal, cx - Utilities.dpToPxInt(6), (float) td + Utilities.dpToPxInt(13), paint);
                }
                time++;
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        // Draw chart sections
        for (ColoredPath item : chart.targets) {
            // Colour precedence is highlighted, then outlined, then the path's own colour.
            if (item.highlighted) {
                paint.setColor(getResources().getColor(R.color.gray));
            } else if (item.outlined) {
                paint.setColor(getResources().getColor(R.color.shotgunrecoil));
            } else {
                paint.setColor(getResources().getColor(item.color));
            }
            canvas.drawPath(item.getPath(), paint);
        }

        paint.setStyle(Paint.Style.FILL);
        // Draw markers
        drawMarkers(canvas, chart.trail, chart.scaledPoints, false);
    }

    /**
     * Determines how the y-axis is shown on the view. If it uses the midline, that means that both
     * positive and negative values can be displayed. Otherwise, values are bottom-aligned.
     * @return should align z-axis at midline
     */
    public boolean usesMidline() {
        // Acceleration is always centred on the midline.
        if (chart.isAcceleration()) {
            return true;
        }

        // axis and metric must be non-null here. Reaching this line means isAcceleration() was
        // false, so the TOTAL axis is always bottom-aligned, even for Velocity Direction.
        if (chart.axis.equals("TOTAL")) {
            return chart.isAcceleration();
        } else if (chart.metric.equals("Velocity Direction")) {
            return true;
        }
        return false;
    }

    /**
     * Set the axis and metric shown by the chart
     */
    public void setLabels(String axis, String metric) {
        // Only stores the names. The zero line and scale change on the next computePositions.
        chart.axis = axis;
        chart.metric = metric;
    }

    /**
     * Set the height of the view
     * @param height of the view
     */
    public void setHeight(float height) {
        // Reserves 20dp of the view height.
        chartHeight = height - Utilities.dpToPxInt(20f);
    }

    /**
     * Initialize the view with a new set of shot data to display on the view.
     * @param shotgunSet to show
     */
    public void setShotgunSet(ShotgunSet shotgunSet) {
        chart.load(shotgunSet);
        // The set's speed becomes the sequence number that drawMarkers matches flags against.
        shotgunSetId = shotgunSet.speed;
        computePositions();
    }
}
