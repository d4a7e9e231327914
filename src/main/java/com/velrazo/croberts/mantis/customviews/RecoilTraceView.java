/*
 * Plots one or more recoil traces as smoothed curves on a zoomable, pannable canvas and highlights
 * the trace at selectedIndex. Each trace is a list of pitch values paired point by point with yaw
 * values. Size changes and reset() only set needsRebuild. onDraw then calls computePositions,
 * which scales every series into pixels and builds one Path per trace through buildCurve. The
 * pixelsPerUnit, minValue, cursorY and cached series lists written there are read again by onDraw
 * to place the crosshair and the mode-specific guide lines for the selected trace.
 */
package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.velrazo.croberts.mantis.customviews.scalable.BaseScalableView;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ThemeColors;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;

public class RecoilTraceView extends BaseScalableView {

    private String tag = "RecoilTraceView";
    /**
     * traces and paths must stay index-aligned, since selectedIndex addresses both; paths is
     * rebuilt from traces by computePositions.
     */
    public ArrayList<RecoilShot> traces = new ArrayList<>();
    public ArrayList<Path> paths = new ArrayList<>();
    public int selectedIndex;
    /**
     * Pixel y of the first pitch sample of the last trace processed by computePositions; it is the
     * crosshair horizon and the origin of the mode 2 and mode 4 lines.
     */
    private int cursorY;
    private float pixelsPerUnit;

    // parallel, point-aligned series
    private ArrayList<ArrayList<Float>> valueLists = new ArrayList<>();
    private ArrayList<ArrayList<Float>> cantLists = new ArrayList<>();

    /**
     * Lowest pitch across all traces; it is never above 0 because it starts at 0, and the y
     * mapping measures every value from here.
     */
    private float minValue = 0f;

    public int mode = 1;
    //mode:
    // 1 to show the trace
    // 2 to show 'hops' (the vertical axis line between max pitch and the hop point)
    // 3 to show the 'cant' bar that shows cant
    // 4 to select cant

    public RecoilTraceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 4 px dash and 12 px gap, used only for the selected trace's guide lines.
     */
    private DashPathEffect dashEffect = new DashPathEffect(new float[]{4, 12}, 0);

    private boolean needsRebuild = false;
    @Override
    protected void onSizeReady() {
        // Positions depend on width and height, so they are recomputed lazily on the next draw
        // rather than here.
        needsRebuild = true;
        invalidate();
    }

    @Override
    public void computePositions() {
        // With no traces, paths, cursorY and pixelsPerUnit keep their previous values.
        if (traces.isEmpty()) return;

        // Reset coordinate containers
        minValue = 0f;
        valueLists = new ArrayList<>();
        cantLists = new ArrayList<>();

        // Gather all series + find vertical scale
        float maxValue = 0f;
        for (RecoilShot recoilShot : traces) {
            ArrayList<Float> vals  = recoilShot.recoilPitch; // vertical
            ArrayList<Float> cants = recoilShot.recoilYaw;   // horizontal

            // Collections.max and min throw on an empty list, so every recoilPitch must hold at
            // least one value. Both extremes start at 0, so the range always includes 0: pitch 2
            // to 8 is scaled as 0 to 8.
            maxValue = Math.max(Collections.max(vals), maxValue);
            minValue = Math.min(Collections.min(vals), minValue);

            valueLists.add(vals);
            cantLists.add(cants);
        }

        // Example: pitch from -2 to 8 with baseScale 1 and height 1000 gives totalY 10 and pixelsPerUnit
        // 80 px per unit. The lowest value then sits at 90% of the height and the highest at 10%.
        float totalY = (maxValue - minValue) / baseScale;
        pixelsPerUnit = height * 0.80f / totalY;

        float horizontalCenter = width / 2;

        ArrayList<Path> paths1 = new ArrayList<>();
        ArrayList<ArrayList<Point2>> points = new ArrayList<>();

        for (int i = 0; i < valueLists.size(); i++) {
            ArrayList<Float> vals  = valueLists.get(i);
            ArrayList<Float> cants = cantLists.get(i);

            ArrayList<Point2> currentShotPoints = new ArrayList<>();
            // Overwritten for every trace, so after the loop it holds the start of the last trace.
            cursorY = (int) (height * .90 - (vals.get(0) - minValue) * pixelsPerUnit + offsetY);

            for (int j = 0; j < vals.size(); j++) {
                // Higher pitch gives a smaller y, so the trace rises up the screen; offsetY pans
                // it.
                int verticalY    = (int) (height * .90 - (vals.get(j) - minValue) * pixelsPerUnit + offsetY);
                // Yaw uses the same pixelsPerUnit as pitch, so the trace shape is not stretched. Zero yaw
                // falls on the horizontal center.
                int horizontalAL = (int) (cants.get( j) * pixelsPerUnit + horizontalCenter + offsetX);

                currentShotPoints.add(new Point2(horizontalAL, verticalY));
            }

            points.add(currentShotPoints);
            // buildCurve pads currentShotPoints in place with a copy of its first and last point.
            paths1.add(buildCurve(currentShotPoints));
        }

        this.paths = paths1;
    }

    /**
     * Draws full-width horizontal and full-height vertical lines through the cursor, plus ten
     * concentric rings when pixelToDegree is positive. Ring i has radius (95 - 10i)/80 times
     * pixelToDegree, so with 80 the radii run 95, 85, down to 5 px. Alpha grows with i from 24 to
     * 245 in the dark theme (11 to 115 light), so the smallest rings are the most opaque.
     */
    public void drawCrosshair(Canvas canvas, Point2 cursor, double pixelToDegree) {
        // Horizontal line (value horizon)
        if (ShooterSettings.getInstance().isLightTheme()) {
            paint.setColor(Color.parseColor("#aaaaaa"));
        } else {
            paint.setColor(Color.parseColor("#666666"));
        }

        paint.setStrokeWidth(2);
        canvas.drawLine(0, cursor.y, width, cursor.y, paint);

        // Vertical line at cursor.x with horizontal offset
        canvas.drawLine(cursor.x + offsetX, 0, cursor.x + offsetX, height, paint);

        if (pixelToDegree > 0d) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.mantisRed));
            for (int i = 0; i < 10; i++) {
                float angle = 95f - (i * 10f);
                float radiusPixels = (angle / 80f) * (float) pixelToDegree;
                if (ShooterSettings.getInstance().isLightTheme()) {
                    paint.setAlpha((i+1)*115/10);
                } else {
                    paint.setAlpha((i+1)*245/10);
                }
                canvas.drawCircle(cursor.x + offsetX, cursor.y, radiusPixels, paint);
            }
            // paint is shared with the rest of onDraw, so its alpha must be restored.
            paint.setAlpha(255); // reset
        }
    }

    /**
     * Clears pan and zoom and forces positions to be recomputed on the next draw.
     */
    public void reset() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.scale = 1f;
        this.baseScale = 1;
        needsRebuild = true;
        invalidate();
    }

    /**
     * Turns points into a Catmull-Rom spline. Each segment p1 to p2 uses neighbours p0 and p3, is
     * sampled at t = 0, 1/6 up to 5/6, and is then closed with a line to p2. Returns null for an
     * empty list.
     */
    public Path buildCurve(ArrayList<Point2> pitch_points) {
        if (pitch_points.size() == 0) {
            Logger.logDebug(tag, "There are no pitch_points");
            return null;
        }
        // Repeating the first and last point gives the end segments a neighbour; this changes the
        // caller's list. For A, B, C the list becomes A, A, B, C, C and the loop runs i = 1 and 2,
        // giving segments A to B and B to C.
        pitch_points.add(0, pitch_points.get(0));
        pitch_points.add(pitch_points.get(pitch_points.size() - 1));

        Path path = new Path();
        Rect viewRect = new Rect(0, 0, width, height);

        for (int i = 1; i < pitch_points.size() - 2; i += 1) {
            Point2 p0 = pitch_points.get(i - 1);
            Point2 p1 = pitch_points.get(i);
            Point2 p2 = pitch_points.get(i + 1);
            Point2 p3 = pitch_points.get(i + 2);

            // The path starts at the first real point, and only on the first segment.
            if (i - 1 == 0) {
                path.moveTo(p1.x, p1.y);
            }

            // Segments with neither endpoint inside the unscaled view bounds are skipped with a
            // moveTo, so the next drawn segment starts from p2 without a joining line.
            if (viewRect.contains((int) p1.x, (int) p1.y) || viewRect.contains((int) p2.x, (int) p2.y)) {
                double t0 = 0;
                double ax = (p2.x - p0.x);
                double bx = p0.x * 2f - p1.x * 5f + p2.x * 4f - p3.x;
                double cx = p0.x * -1f + p1.x * 3f - p2.x * 3f + p3.x;
                double ay = (p2.y - p0.y);
                double by = p0.y * 2f - p1.y * 5f + p2.y * 4f - p3.y;
                double cy = p0.y * -1f + p1.y * 3f - p2.y * 3f + p3.y;

                // t never reaches 1 here, so the explicit lineTo to p2 below ends each segment
                // exactly on the point.
                for (int dt = 0; dt <= 5; dt++) {
                    double dtCurrent = dt / 6f + t0;
                    double deltaTPow2 = dtCurrent * dtCurrent;
                    double deltaTPow3 = deltaTPow2 * dtCurrent;
                    double currentXPos = (2f * p1.x + ax * dtCurrent + bx * deltaTPow2 + cx * deltaTPow3) * 0.5;
                    double currentYPos = (2f * p1.y + ay * dtCurrent + by * deltaTPow2 + cy * deltaTPow3) * 0.5;
                    path.lineTo((float) currentXPos, (float) currentYPos);
                }
                path.lineTo(p2.x, p2.y);
            } else {
                path.moveTo(p2.x, p2.y);
            }
        }
        Point2 lastPoint = pitch_points.get(pitch_points.size() - 1);
        path.lineTo(lastPoint.x, lastPoint.y);
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width center for all the crosshair/horizontal math
        Point2 cursor = new Point2(width / 2, cursorY);
        Log.i("morgan", "drawing");
        // With no traces only a plain crosshair is drawn at the view center; passing 0 suppresses
        // the rings.
        if (this.traces.size()==0) {
            paint.setColor(ThemeColors.getGrayIfLightTheme());
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setTypeface(Typeface.SANS_SERIF);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(width / 20);
            drawCrosshair(canvas, cursor, 0);
        } else {

            // The rebuild must run before the cursor is taken, since computePositions updates
            // cursorY.
            if (needsRebuild) {
                computePositions();
                needsRebuild = false;
                cursor = new Point2(width / 2, cursorY);
            }

            // Zoom scales about the view center and drag translates; everything up to restore, the
            // crosshair included, is drawn in this transformed space.
            canvas.save();
            canvas.scale(scale, scale, width / 2, height / 2);
            canvas.translate(dragDx, dragDy);

            // Passing pixelsPerUnit ties the ring radii to the pitch scale: the largest ring spans
            // 95/80 of one pitch unit.
            drawCrosshair(canvas, cursor, this.pixelsPerUnit);

            this.paint.setStrokeWidth(this.strokeWidth);
            paint.setColor(getResources().getColor(R.color.darkGray));

            // draw all paths except the selected one
            for (int j = 0; j < paths.size(); j++) {
                if (j != selectedIndex) {
                    canvas.drawPath(paths.get(j), paint);
                }
            }

            if (selectedIndex >= 0 && selectedIndex < paths.size()) {
                Path selectedPath = this.paths.get(selectedIndex);
                paint.setColor(getResources().getColor(R.color.white));
                paint.setStrokeWidth(3f);
                paint.setPathEffect(dashEffect);

                // Mode 4 draws a dashed ray of length cursorY from the trace start, tilted
                // recoilAngle degrees from vertical toward positive x: 0 points straight up to y =
                // 0, and 90 points horizontally right.
                if (mode == 4) {
                    // draw line to show selection — horizontal center is width/2
                    double angleRad = Math.toRadians(traces.get(selectedIndex).recoilAngle);
                    double x1, y1;

                    x1 = cursorY * Math.sin(angleRad) + width / 2 + offsetX;
                    y1 = cursorY - (cursorY * Math.cos(angleRad));
                    canvas.drawLine(width / 2 + offsetX, cursorY, (float) x1, (float) y1, paint);
                }

                if (mode == 3) {
                    // draw cant bar (points already shifted by offsetX/Y)
                    ArrayList<Float> _horizPoints = cantLists.get(selectedIndex);
                    ArrayList<Float> _vertPoints  = valueLists.get(selectedIndex);
                    // The bar sits at half the trace's peak pitch: with peak 8, minValue 0 and 80
                    // px per unit, it is 320 px above the 90% baseline. It spans the trace's yaw
                    // range on the same scale as computePositions.
                    float yVal = (float) ((height * .9 - (Collections.max(_vertPoints) / 2f - minValue) * pixelsPerUnit) + this.offsetY);
                    float xMin = width / 2 + offsetX + (Collections.min(_horizPoints) * pixelsPerUnit);
                    float xMax = width / 2 + offsetX + (Collections.max(_horizPoints) * pixelsPerUnit);
                    canvas.drawLine(xMin, yVal, xMax, yVal, paint);
                }

                if (mode == 2) {
                    // draw hops
                    ArrayList<Float> _vertPoints = valueLists.get(selectedIndex);
                    // A vertical line from the trace start up to the height of its peak pitch.
                    float yVal = (float) (height * .9 - ((Collections.max(_vertPoints) - minValue) * pixelsPerUnit)) + offsetY;
                    float xVal = width / 2 + offsetX;
                    canvas.drawLine(xVal, cursorY, xVal, yVal, paint);
                }

                // The selected trace is drawn solid and wider, after the dash effect used by the
                // guide lines is cleared.
                paint.setColor(getResources().getColor(R.color.mantisRed));
                paint.setPathEffect(null);
                paint.setStrokeWidth(Utilities.dpToPx(2.5f));
                canvas.drawPath(selectedPath, paint);
            }

            canvas.restore();
        }
    }
}
