package com.velrazo.croberts.mantis.customviews.shotgun;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.velrazo.croberts.mantis.model.shotgun.HeatShot;
import com.velrazo.croberts.mantis.model.shotgun.ShotFlag;
import com.velrazo.croberts.mantis.model.shotgun.ShotTracer;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSet;
import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

/**
 * Display a 2-dimensional visualization of HeatData on a view as points connected by line segments,
 * with marker icons that indicate where important events occur.
 */

@SuppressWarnings("ForLoopReplaceableByForEach")
public class HeatTraceView extends BaseShotgunTraceView {
    /**
     * A null in either field means no highlight. highlightEnd is exclusive.
     */
    private Integer highlightStart = null;
    private Integer highlightEnd = null;
    private ShotTracer trace = new ShotTracer();
    private float pixelsPerUnit;

    @SuppressWarnings({"WeakerAccess", "unused"})
    public HeatTraceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clear out all local data
     */
    @Override
    public void clearData() {
        trace = new ShotTracer();
        invalidate();
    }

    /**
     * Remove any existing highlight and redraw the view
     */
    @Override
    protected void onSizeReady() {
        // Any size change drops the current highlight.
        highlightEnd = null;
        highlightStart = null;
        invalidate();
    }

    /**
     * Set initial view properties
     */
    @Override
    protected void initViews() {
        super.initViews();
        logTag = "HeatTraceView";
    }

    /**
     * Calculate the proper size to draw the trace and build a new paths
     */
    @Override
    public void computePositions() {
        // X and Y use one scale factor, so the trace is not stretched. The view's half width and
        // half height are added to the current offsets.
        pixelsPerUnit = computeDefaultScale(trace.baseBox);
        trace.offsetY = offsetX + (width / 2);
        trace.offsetX = offsetY + (height / 2);
        trace.spanX = pixelsPerUnit;
        trace.spanY = pixelsPerUnit;
        trace.driftX = trace.baseBox.getWidth() / 2f;
        trace.driftY = trace.baseBox.getHeight() / 2f;
        trace.buildSmoothPath();
    }

    /**
     * Receive model data and load in locally, then redraw view with these new metrics
     * @param heatData to display
     */
    public void setTrace(ShotgunSet heatData) {
        // Positions are not computed here; onDraw recomputes them on every frame.
        trace.copyHeatFrom(heatData);
        invalidate();
    }

    /**
     * A highlight exists when both a start and an end point are set. Draw the path with this in
     * mind.
     */
    public boolean hasHighlight() {
        return highlightStart != null && highlightEnd != null;
    }

    /**
     * Set start and end points in the trace for a highlighted section.
     */
    public void setHighlightRange(Integer start, Integer end) {
        highlightStart = start;
        highlightEnd = end;
        if (hasHighlight()) {
            Logger.logDebug(logTag, "highlight: " + start + " to " + end);
        } else {
            Logger.logDebug(logTag, "Not set to highlight");
        }
        invalidate();
    }

    /**
     * Remove the highlighted section and redraw the view.
     */
    public void clearHighlight() {
        setHighlightRange(null, null);
    }

    /**
     * Draw shot trace
     * @param canvas to draw in
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // An empty base box returns before computePositions, so no scale is derived from an empty
        // trace.
        if (trace.baseBox.isEmpty()) {
            Logger.logDebug(logTag, "Nothing to draw");
            return;
        }

        Logger.logDebug(logTag, "Drawing");

        // Recomputed each frame so size, offset and scale changes since the last draw are picked
        // up.
        computePositions();
        canvas.save();
        // Zoom is about the view centre, then the drag offset is applied. The restore at the end
        // must pair with this save.
        canvas.scale(this.scale, this.scale, width / 2, height / 2);
        canvas.translate(this.dragDx, this.dragDy);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        if (hasHighlight()) {
            Logger.logDebug(logTag, "HIGHLIGHT!");
        } else {
            Logger.logDebug(logTag, "NO HIGHLIGHT!");
        }

        // Pulse rings are drawn around the start point of the first shot
        for (ShotFlag shotFlag : trace.segments) {
            // The flag's index must lie inside scaledPoints. If no START flag with sequence 1
            // exists, highlightPoint keeps its previous value.
            if (shotFlag.type.equals("START") && shotFlag.sequence == 1) {
                highlightPoint = trace.scaledPoints.get(shotFlag.index);
                break;
            }
        }

        // Draw colored shot segment between start and end
        drawShotSegment(canvas, trace.segments, trace.scaledPoints, pixelsPerUnit);

        // Draw chart sections
        for (ColoredPath item : trace.targets) {
            // While a highlight exists, every path is greyed so that only the highlighted points
            // stand out.
            if (hasHighlight()) {
                paint.setColor(getResources().getColor(R.color.cellGray));
            } else if (item.highlighted) {
                paint.setColor(getResources().getColor(R.color.gray));
            } else if (item.outlined) {
                paint.setColor(getResources().getColor(R.color.shotgunrecoil));
            } else {
                paint.setColor(getResources().getColor(item.color));
            }
            canvas.drawPath(item.getPath(), paint);
        }

        paint.setStyle(Paint.Style.FILL);
        // Do not draw individual points while scrolling
        if (!isScrolling) {
            // Draw only points within the highlight range
            if (hasHighlight()) {
                // Start must be non-negative. Indices past the last point are skipped.
                for (int highlightIndex = highlightStart; highlightIndex < highlightEnd; highlightIndex++) {
                    if (highlightIndex < trace.scaledPoints.size()) {
                        HeatShot shotPoint = trace.scaledPoints.get(highlightIndex);
                        if (shotPoint.recoiling) {
                            paint.setColor(getResources().getColor(R.color.shotgunrecoil));
                        } else {
                            paint.setColor(getResources().getColor(shotPoint.color));
                        }
                        canvas.drawCircle(shotPoint.x, shotPoint.y, pointRadius, paint);
                    }
                }
            } else {
                // Draw all points within shot that have not been marked as hidden
                for (int segmentIndex = 0; segmentIndex < trace.scaledPoints.size(); segmentIndex++) {
                    HeatShot pt = trace.scaledPoints.get(segmentIndex);

                    // Hidden points are left out only here; the highlight branch draws them.
                    if (pt.isHidden) {
                        continue;
                    }

                    if (pt.recoiling) {
                        paint.setColor(getResources().getColor(R.color.shotgunrecoil));
                    } else {
                        paint.setColor(getResources().getColor(pt.color));
                    }
                    canvas.drawCircle(pt.x, pt.y, pointRadius, paint);
                }
            }
        }
        // Draw all markers for certain details
        drawMarkers(canvas, trace.segments, trace.scaledPoints, hasHighlight());
        canvas.restore();
    }

    /**
     * Given a relative value, set the highlight to cover a range of points based on a percentage on the
     * view
     * @param percent to set highlight centered around
     */
    public void setHighlight(int percent) {
        int numPoints = trace.scaledPoints.size();
        if (numPoints == 0) {
            return;
        }
        int highlightStart7;
        int highlightEnd7;
        // The window is the centre index ± 8% of the points. Example: 200 points at 50% gives
        // range 16, centre 100, window 84..116.
        int range = (int) ((double) numPoints * 0.08);
        highlightStart7 = (int) (((double) percent / 100d) * (double) numPoints);
        // Below 13 points the range is 0, giving an empty window. hasHighlight() is still true in
        // that case, so paths grey out and alerts hide.
        highlightEnd7 = highlightStart7 + range;
        highlightStart7 -= range;
        // Protect against bounds issues
        if (highlightStart7 < 0) {
            int inc = Math.abs(highlightStart7);
            highlightStart7 += inc;
            highlightEnd7 += inc;
        } else if (highlightEnd7 > numPoints) {
            int dec = highlightEnd7 - numPoints;
            highlightStart7 -= dec;
            highlightEnd7 -= dec;
        }
        Logger.logDebug(logTag, "points: " + numPoints + " percental: " + percent + " start: " + highlightStart7 + " end: " + highlightEnd7);
        setHighlightRange(highlightStart7, highlightEnd7);
    }

    /**
     * Load in a new shot data set to display on the view
     * @param currentShot that is being displayed
     */
    public void setShotgunSet(ShotgunSet currentShot) {
        // Set before traceSet so marker filtering matches the new set on the next draw.
        shotgunSetId = currentShot.speed;
        trace.traceSet(currentShot);
        invalidate();
    }
}
