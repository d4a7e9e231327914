package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.velrazo.croberts.mantis.customviews.scalable.BaseScalableView;
import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.session.DrillController;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.session.TraceAnalyzer;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.text.DecimalFormat;

public class VelocityChartView extends BaseScalableView {

    private String tag = "VelocityChartView";

    public float xScale = 0;
    public float yScale = 0;



    private  DecimalFormat timeFormat = new DecimalFormat("#0s");

    //SHOT DATA
    public TraceAnalyzer chartModel = new TraceAnalyzer();

    public VelocityChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void clearData() {
        xScale = 0;
        yScale = 0;
        chartModel = new TraceAnalyzer();
        invalidate();
    }

    @Override
    protected void onSizeReady() {
        // Both scales are zero only after construction or clearData, so a chart already scaled is
        // not rescaled here.
        if (xScale == 0 && yScale == 0) {
            computePositions();
        }
    }

    public float getZeroLine() {
        return height - Utilities.dpToPxInt(10);
    }


    @Override
    public void computePositions() {
        float headHitChange = 0.01f;
        if (chartModel.trace == null) {
            headHitChange = 0.1f;
        }

        // A missing or zero maxY falls back to the floor, and the floor also keeps max from being
        // smaller. With no trace the floor is 0.1, so a height of 200 gives a yScale of 2000.
        float max = chartModel.tailStats.maxY == null || chartModel.tailStats.maxY == 0 ? headHitChange : chartModel.tailStats.maxY;
        max = Math.max(max, headHitChange);

        // At least one point, so a zero numPoints cannot divide by zero; a width of 1000 over 400
        // points gives an xScale of 2.5.
        float nonneg_points = Math.max(DrillController.getInstance().numPoints,1);



        Logger.logDebug(tag, "points: " + nonneg_points + " max: " + max + " width: " + width + " height: " + height);

        xScale = width / nonneg_points;
        yScale = height / max;

        float zeroLine = getZeroLine();

        chartModel.spanX = xScale;
        chartModel.spanY = yScale;
        chartModel.offsetY = 0;
        // offsetX is given the zero line's y position.
        chartModel.offsetX = zeroLine;
        chartModel.buildSegments();

        Logger.logDebug(tag, "Chart scaled");
        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (height == 0 && width == 0) {
            Logger.logDebug(tag, "WAIT TO DRAW");
            return;
        }


        // The first draw with a size scales the chart and then marks the size initialized, so
        // later draws reuse the scales.
        if (!sizeInitialized) {
            computePositions();
            Logger.logDebug(tag, "DRAW NOW " + width + " x " + height);
        } else {
            Logger.logDebug(tag, "Draw ready! " + width + " x " + height + " has_drawn: " + sizeInitialized);
        }

        if (!sizeInitialized) {
            Logger.logDebug(tag, "has_drawn = true");
            sizeInitialized = true;
        }

        if (chartModel.baseBox.isEmpty()) {
            Logger.logDebug(tag, "Base Box is empty");
            return;
        }

        float zeroLine = getZeroLine();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utilities.dpToPx(1));
        paint.setColor(getResources().getColor(R.color.whiteSlight));
        ColoredPath basePath = new ColoredPath(R.color.cellGray);
        basePath.addPoint(new Point2(0, zeroLine));
        basePath.addPoint(new Point2(width, zeroLine));

        canvas.drawPath(basePath.getPath(), paint);


        int progress = 0;
        int tick;
        boolean lastWasEvenSecond = true;

        int points_per_second = DrillController.getInstance().pointsPerSecond;
        int total_points = DrillController.getInstance().numPoints;

        // The loop walks from the right end leftward, so progress counts points from the right
        // edge; pointsPerSecond must be nonzero for the modulo.
        for (int i = total_points - 1; i >= 0; i--) {
            float start_x = i * xScale;
            tick = 3;
            if (progress % points_per_second == 0) {
                tick = 6;
            }



            // Only ticks where progress is a multiple of pointsPerSecond are drawn, each 3dp tall.
            if (tick == 6) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(start_x, 0, start_x, Utilities.dpToPxInt(3), paint);
            }
            if (tick == 6 && progress != 0) {

                // Labels go on every other second. At 400 points per second, progress 400 prints
                // "1s", 800 prints nothing and 1200 prints "3s".
                if (lastWasEvenSecond) {
                    Float time_millis = ((float)progress) / ((float)points_per_second);

                    String displayString = timeFormat.format(time_millis);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(Utilities.dpToPxInt(6));
                    canvas.drawText(displayString, start_x - Utilities.dpToPxInt(6), tick + Utilities.dpToPxInt(8), paint);
                    lastWasEvenSecond = false;
                } else {
                    lastWasEvenSecond = true;
                }

            }
            progress++;
        }


        paint.setStyle(Paint.Style.STROKE);

        for (ColoredPath path : chartModel.targets) {
            Logger.logDebug(tag, "Draw " + path.getPoints().size() + " points in " + width + " x " + height + " xu: " + xScale + " yu: " +yScale);
            canvas.drawPath(path.getPath(), paint);
        }
    }

    public void setShot(Shot shot) {
        // computePositions and onDraw read these shared DrillController values, so they must be
        // set before clearData and computePositions run.
        DrillController.getInstance().pointsPerSecond = 400;
        DrillController.getInstance().numPoints = shot.pitch.size();

        clearData();
        chartModel.load(shot);
        computePositions();

    }
}
