package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.customviews.scalable.BaseScalableView;
import com.velrazo.croberts.mantis.session.FloatPoint;
import com.velrazo.croberts.mantis.session.HeatCell;
import com.velrazo.croberts.mantis.session.HeatMapModel;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.model.shotgun.BoundingBox;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class HeatMapLiveView extends BaseScalableView {

    private float initialFitSpan = 2.0f;
    
    // The log tag for this class.
    private String logTag = "HeatMapLiveView";

    // The number of points to show in the trace.
    private int maxPoints = 30;

    // The outer radius of a point in the trace view.
    private int dotRadius = 4;

    // The x position (in pixels) of the trace center.
    private float centerX = 0;

    // The y position (in pixels) of the trace center.
    private float centerY = 0;

    // The point the live trace is drawn relative to.
    private Point2 referencePoint = null;

    // The scale used to fit the trace on the screen.
    private float fitSpan = 2.0f;

    // The bounding box for all acquired points.
    private BoundingBox baseTrace = new BoundingBox();

    // The most recent points, newest first.
    private ArrayList<FloatPoint> history = new ArrayList<>();

    public HeatMapModel heatMapModel = new HeatMapModel();
    
    /**
     * Constructor.
     * @param context A reference to the Context in which the view is running.
     * @param attrs The attribute set.
     */
    public HeatMapLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Draws a precomputed heat map.
     * @param canvas A reference to the Canvas on which to draw.
     */
    private void drawHeatMap(Canvas canvas) {
        // Compute the number of grid cells to draw.
        int minDimension = Math.min(width, height);
        // minDimension / 2 is integer division and happens before baseScale is applied. For
        // example, a width of 1081 gives 540, not 540.5.
        float adjustDimension = minDimension / 2 * baseScale;
        // The grid spacing is 1/300 of the scaled span. For example, an adjustDimension of 540
        // gives 2 * 540 / 300 = 3.6 px per cell.
        float gridWidth = 2 * adjustDimension / 300;
        // Both cell counts are rounded up so that the edge cells are covered. For example, a width
        // of 100 with a spacing of 3.6 gives ceil(27.8) = 28 cells.
        int numCellsX = (int) Math.ceil(heatMapModel.xGrid.getWidth() / gridWidth);
        int numCellsY = (int) Math.ceil(heatMapModel.xGrid.getHeight() / gridWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(255);
        // Get the heat grid data.
        ArrayList<ArrayList<HeatCell>> heatGrid = heatMapModel.groupCellsByHeat(numCellsX, numCellsY, gridWidth);
        if (!heatMapModel.xGrid.isEmpty()) {
            ArrayList<Point2> history = heatMapModel.samples;
            // This reads the last entry of samples. samples must therefore hold at least one point
            // whenever xGrid is non-empty, or get() throws IndexOutOfBoundsException.
            Point2 furthest = history.get(history.size() - 1);
            paint.setColor(getResources().getColor(R.color.whiteSlight));
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(127);
            // The marker radius is 5dp, multiplied by baseScale so that it grows with the grid.
            canvas.drawCircle(furthest.x, furthest.y, Utilities.dpToPxInt(5) * baseScale, paint);
            RectF rect = new RectF(
                    heatMapModel.xGrid.minX,
                    heatMapModel.xGrid.minY,
                    heatMapModel.xGrid.maxX,
                    heatMapModel.xGrid.maxY
            );
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.whiteSlight));
            paint.setAlpha(255);
            canvas.drawRect(rect, paint);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        // Style and alpha are set again because the branch above may have left them changed. Heat
        // cells are always drawn fully opaque.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAlpha(255);
        for (ArrayList<HeatCell> row : heatGrid) {
            for (HeatCell cell : row) {
                // Cells with a zero count are skipped. heatLevel returns a color resource id,
                // which is why it goes through getColor.
                if (cell.count > 0) {
                    int color = heatMapModel.heatLevel(cell.count);
                    paint.setColor(getResources().getColor(color));
                    Point2 point = cell.point;
                    // The radius equals the cell spacing, so each circle's diameter is twice the
                    // spacing and neighbouring cells overlap.
                    canvas.drawCircle(point.x, point.y, gridWidth, paint);
                }
            }
        }
    }

    /**
     * Draws the recent samples as a trail that fades out with age.
     * @param canvas A reference to the Canvas on which to draw.
     */
    private void drawTrail(Canvas canvas) {
        int white = getResources().getColor(R.color.whiteSlight);
        int red = getResources().getColor(R.color.mantisRed);
        // The trail is capped at maxPoints. Alpha falls linearly with age. For example, with 30
        // points, index 0 gets 255 and index 29 gets (1/30) * 255 = 8.
        int numPoints = Math.min(heatMapModel.samples.size(), maxPoints);
        for (int i = 0; i < numPoints; ++i) {
            Point2 point = heatMapModel.samples.get(i);
            paint.setColor(white);
            // Alpha is set after setColor because setColor replaces the alpha as well.
            paint.setAlpha((int) ((numPoints - i) / (float) numPoints * 255));
            canvas.drawCircle(point.x, point.y, dotRadius * 2, paint);
            paint.setColor(red);
            paint.setAlpha((int) ((numPoints - i) / (float) numPoints * 255));
            canvas.drawCircle(point.x, point.y, dotRadius, paint);
        }
    }

    /**
     * Clears all the trace history.
     */
    @Override
    public void clearData() {
        offsetY = 0;
        offsetX = 0;
        centerX = 0;
        centerY = 0;
        referencePoint = null;
        // The zoom fit returns to its starting size. history is replaced with a new list rather
        // than cleared.
        fitSpan = initialFitSpan;
        history = new ArrayList<>();
        heatMapModel.reset();
        baseTrace = new BoundingBox();
        invalidate();
    }

    /**
     * A callback that informs us that our UI items have been drawn to
     * the screen. We need to wait until this to recompute our positions.
     */
    @Override
    protected void onSizeReady() {
        // Positions depend on width and height, so they are only computed once the view has a
        // size.
        if (heatMapModel.hasData()) {
            computePositions();
        }
    }

    /**
     * Initialize the view and set up the point radius.
     */
    @Override
    public void initViews() {
        // Call the base class init method.
        super.initViews();

        // Log the initialization.
        Logger.logDebug(logTag, "init");

        // Get the pixel size of the point radius.
        dotRadius = Utilities.dpToPxInt(2);
    }

    /**
     * Computes the positions of the trace points and the corresponding grid lines.
     */
    @Override
    public void computePositions() {
        // Compute the zoom level that fits the trace scale on the screen.
        BoundingBox fit = new BoundingBox();
        // The fit box is a fitSpan x fitSpan square anchored at the origin. zoomLevel is therefore
        // the scale at which fitSpan units fit the view.
        fit.addSample(0, 0);
        fit.addSample(fitSpan, fitSpan);
        zoomLevel = computeDefaultScale(fit);

        // With heat map data, center the grid on the last sample; otherwise
        // draw the trace relative to a reference point.
        if (heatMapModel.hasData()) {
            // heatMapModel.history must be non-empty here. Its last entry becomes the grid origin.
            heatMapModel.originX = heatMapModel.history.get(heatMapModel.history.size() - 1).x;
            heatMapModel.originY = heatMapModel.history.get(heatMapModel.history.size() - 1).y;
            // The origin is mapped to the view center, shifted by the user's scroll offset.
            heatMapModel.offsetX = offsetX + width / 2f;
            heatMapModel.offsetY = offsetY + height / 2f;
            // Equal X and Y scales keep the grid from stretching.
            heatMapModel.scaleX = heatMapModel.scaleY = zoomLevel;
            heatMapModel.rebuildGrid();
            invalidate();
        }
        else {
            // The reference point is fixed on the first call that has data. It stays fixed until
            // clearData, so later points are placed relative to it.
            if (referencePoint == null && history.size() > 0) {
                referencePoint = history.get(0);
            }

            if (referencePoint != null) {
                // Place the center point in the middle of the view, shifted by the scroll offset.
                centerX = width / 2f + offsetX;
                centerY = height / 2f + offsetY;

                // Compute the new trace points based on the user's current scroll value.
                ArrayList<FloatPoint> trace = new ArrayList<>();
                for (int i = 0; i < history.size(); ++i) {
                    FloatPoint point = history.get(i);
                    float x = centerX + (point.x - referencePoint.x) * zoomLevel;
                    // Y is negated so that larger values appear higher on screen. For example,
                    // with a zoom of 100, a point 0.1 above the reference lands 10 px above
                    // center.
                    float y = centerY + (point.y - referencePoint.y) * -zoomLevel;
                    FloatPoint point2 = new FloatPoint(x, y);
                    trace.add(point2);
                    // Only the newest point goes to the heat map, so each addPoint call adds
                    // exactly one point to the model.
                    if (i == 0) {
                        heatMapModel.addPoint(point2);
                    }
                }
            }
        }
    }

    /**
     * Adds a point to the live trace.
     * @param point The point to add to the collection.
     */
    public void addPoint(FloatPoint point) {
        baseTrace.addPoint(point);
        // history is kept newest first. Index 0 is the latest sample.
        history.add(0, point);
        // Once the list reaches maxPoints, the oldest entry is dropped. maxPoints is refreshed
        // from DataPipe's windowSize only while the list is still below the limit.
        if (history.size() >= maxPoints) {
            history.remove(history.size() - 1);
        }
        else {
            maxPoints = DataPipe.getInstance().windowSize;
        }
        computePositions();
    }

    /**
     * Updates the heat map scores and recomputes the positions.
     */
    public void refreshScores() {
        // Scores are updated before positions are recomputed, so the rebuilt grid uses the new
        // scores.
        heatMapModel.updateScores();
        computePositions();
    }

    public void drawCrosshair(Canvas canvas, Point2 center, double zoom) {
        // Draw horizontal and vertical lines through the target.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utilities.dpToPx(1));
        paint.setColor(Color.parseColor("#666666"));
        canvas.drawLine(0, center.y, width, center.y, paint);
        canvas.drawLine(center.x, 0, center.x, height, paint);
        paint.setColor(getResources().getColor(R.color.violet));
        // This draws 15 rings whose radius is i/15 of zoom. For example, a zoom of 200 gives radii
        // of 13.3, 26.7, up to 200.
        for (int i = 1; i <= 15; ++i) {
            canvas.drawCircle(center.x, center.y, 4 * i / 60.0f * (float) zoom, paint);
        }
        // The paint is shared, so it is left opaque and in FILL style for whatever draws next.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
    }

    /**
     * The callback for drawing to the screen. Draws the crosshair and either
     * the heat map or the live trail.
     * @param canvas A reference to the Canvas on which to draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Make sure the view has been sized appropriately.
        if (width == 0 || height == 0)  {
            Logger.logDebug(logTag, "Wait too draw...");
            return;
        }
        // Drawing is skipped until both dimensions are non-zero.
        sizeInitialized = true;

        if (heatMapModel.hasData()) {
            Point2 center = new Point2(
                width / 2 + offsetX,
                height / 2 + offsetY
            );
            drawCrosshair(canvas, center, zoomLevel);
            drawHeatMap(canvas);
        }
        else  {
            // The crosshair appears only after computePositions has set a center. A center at
            // exactly 0 on either axis also hides it.
            if (centerX != 0 && centerY != 0) {
                Point2 center = new Point2(centerX, centerY);
                drawCrosshair(canvas, center, zoomLevel);
            }
            drawTrail(canvas);
        }
    }

    /**
     * The callback for handling size changes. Stores the new size of the view.
     * @param w The new width of the view.
     * @param h The new height of the view.
     * @param oldw The old width of the view.
     * @param oldh The old height of the view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Set the current size of the view.
        this.width = w;
        this.height = h;
    }

    /**
     * Shows the shot on the heat map.
     * @param shot The shot to show.
     */
    public void setShot(Shot shot) {
        if (!baseTrace.isEmpty()) {
            Logger.logDebug(logTag, "Base before: " + baseTrace.getWidth() + " x " + baseTrace.getHeight());
        }
        else {
            Logger.logDebug(logTag, "Base before: Empty!");
        }
        // Old history, reference point and bounds are cleared before the shot loads.
        // computePositions runs after load because it branches on hasData.
        this.clearData();
        this.heatMapModel.load(shot);
        this.computePositions();
    }
}
