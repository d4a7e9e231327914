/*
 * Takes a window of trace snapshots and draws their step-by-step movement over gray center axes.
 * loadSegment selects the window and calls computePositions, which rebuilds both paths from points
 * and requests a redraw. onDraw then shifts each path onto its own axis: horizontal steps advance
 * downward in violet, and vertical steps advance rightward in green.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.velrazo.croberts.mantis.customviews.scalable.BaseScalableView;
import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.archery.ArcheryController;
import com.velrazo.croberts.mantis.model.shotgun.BoundingBox;
import com.velrazo.croberts.mantis.trace.TraceSnapshot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

/**
 * Plots the x and y movement between consecutive trace points as two separate paths.
 */
public class ShakyView extends BaseScalableView {

    public ArrayList<TraceSnapshot> points = new ArrayList<TraceSnapshot>();
    public ColoredPath violetPath = new ColoredPath(R.color.violet);
    public ColoredPath greenPath = new ColoredPath(R.color.green);
    /**
     * Bounds of the step sizes between neighboring points in the loaded window; replaced by each
     * loadSegment call.
     */
    public BoundingBox offset = new BoundingBox();

    public ShakyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeReady() {
    }

    @Override
    public void computePositions() {
        violetPath = new ColoredPath(R.color.violet);
        greenPath = new ColoredPath(R.color.green);

        // Gives one path step per point across the width; for example, a width of 400 with 100
        // points gives 4 pixels per step, and n points yield n-1 steps.
        float cellWidth = ((float) (width) / (float) points.size());

        Point2 lastP = null;
        for (TraceSnapshot p : points) {
            if (lastP != null) {
                // Each pair of neighbors adds one point to both paths. For a move from (10,5) to
                // (13,2), the violet point gets x 3 and the green point gets y -3, while the other
                // coordinate is the step index times cellWidth.
                float vx = -(lastP.x - p.x) * 1.0f;
                float vy = ((float) (violetPath.points.size()) * cellWidth);

                float gx = ((float) (greenPath.points.size()) * cellWidth);
                float gy = -(lastP.y - p.y) * 1.0f;

                violetPath.addPoint(new Point2(vx, vy));
                greenPath.addPoint(new Point2(gx, gy));
            }
            lastP = p;
        }

        invalidate();
    }

    public void loadSegment(float start, ArrayList<TraceSnapshot> allPoints) {

        // Both the window start and its length are fractions of the trace: 200 points with start
        // 0.25 and a scale of 0.1 read indices 50 to 69. Indices outside the list are skipped, so
        // a window running past either end comes out shorter.
        int count = (int) (allPoints.size() * ArcheryController.defaultScale);
        int startI = (int) (allPoints.size() * start);
        int end = startI + count;

        points.clear();
        this.offset = new BoundingBox();
        TraceSnapshot lastX = null;
        for (int i = startI; i < end; i++) {
            if (i >= 0 && i < allPoints.size()) {
                TraceSnapshot x = allPoints.get(i);
                if (lastX != null) {
                    offset.addX(allPoints.get(i).x - lastX.x);
                    offset.addY(allPoints.get(i).y - lastX.y);
                }

                points.add(x);
                lastX = x;
            }
        }

        computePositions();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        ColoredPath horizon = new ColoredPath(R.color.cellGray);
        ColoredPath vert = new ColoredPath(R.color.cellGray);

        horizon.addPoint(new Point2(0, height / 2));
        horizon.addPoint(new Point2(width, height / 2));

        vert.addPoint(new Point2(width / 2, 0));
        vert.addPoint(new Point2(width / 2, height));

        paint.setStrokeWidth(Utilities.dpToPx(1));

        paint.setColor(getResources().getColor(horizon.color));
        canvas.drawPath(horizon.getPath(), paint);
        canvas.drawPath(vert.getPath(), paint);

        paint.setStrokeWidth(strokeWidth * 0.75f);

        canvas.save();
        paint.setColor(getResources().getColor(violetPath.color));
        // Shifting to the horizontal center puts zero horizontal movement on the vertical axis;
        // the green path is centered on the horizontal axis the same way.
        canvas.translate((float) (width / 2), 0);
        canvas.drawPath(violetPath.getPath(), paint);
        canvas.restore();

        canvas.save();
        paint.setColor(getResources().getColor(greenPath.color));
        canvas.translate(0, (float) (height / 2));
        canvas.drawPath(greenPath.getPath(), paint);
        canvas.restore();

    }
}
