/*
 * Plots a time series built by a ShotSequenceBuilder against a horizontal zero line placed at
 * mid-height. computePositions spreads the builder's shot count across the width and scales the
 * largest value to fill half the height. It then hands those spans to the builder, which rebuilds
 * its colored paths. onDraw draws the zero line, the direction labels, second ticks along the top
 * edge, the builder's paths, and any highlighted points. set() is the entry point that builds from
 * an analyzer and then lays the chart out. setComparing and setVertical only change settings,
 * which take effect at the next build or layout.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.velrazo.croberts.mantis.archery.ArcheryShotAnalyzer;
import com.velrazo.croberts.mantis.archery.ScoredArrow;
import com.velrazo.croberts.mantis.archery.ShotSequenceBuilder;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.text.DecimalFormat;

public class ArcheryChartView extends TargetView {

    private String logTag = "ArcheryChartView";
    public ShotSequenceBuilder chart = new ShotSequenceBuilder();
    public float xScale = 0;
    public float yScale = 0;
    public boolean showTicks = true;
    public boolean showLabels = true;
    private boolean vertical = true;
    private DecimalFormat labelFormat = new DecimalFormat("#0s");

    public ArcheryChartView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    @Override
    protected void onSizeReady(){
        // Runs once the parent reports a usable size, so the scales are based on the real
        // dimensions.
        computePositions();
    }

    public float getZeroLine(){
        return height/2;
    }

    /**
     * Scales and offsets are recomputed from the current size and data, then the view is
     * invalidated.
     */
    @Override
    public void computePositions(){
        float max = chart.getMaxValue();
        float total = (float)chart.shotCount;
        // An empty chart is treated as having 1 shot, which avoids dividing the width by zero.
        total = total == 0 ? 1 : total;
        // For example, a width of 1000 and 250 shots give 4 px per shot.
        xScale = width / total;
        // The largest value reaches from the zero line to the edge. For example, a height of 600
        // and a max of 30 give 10 px per unit.
        yScale = ((height / 2f) / max);

        String msg = vertical ? "VERTICAL" : "HORIZONTAL";
        Logger.logDebug(logTag, msg+": "+((float)height/2f)+" height needs "+yScale+" to fit max "+max+" for "+total+" points");

        Logger.logDebug(logTag, "scalePoints "+xScale+" "+yScale);

        float zeroLine = getZeroLine();
        chart.spanX = xScale;
        chart.spanY = yScale;
        chart.offsetY = 0;
        // The zero line's y goes into offsetX and offsetY stays 0. rebuildSegments then
        // regenerates the paths from these spans and offsets.
        chart.offsetX = zeroLine;
        chart.rebuildSegments();

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas){

        if( height == 0 && width == 0){
            return;
        }

        // If the size was never handled, the layout is computed on the first draw.
        if( !sizeInitialized ){
            computePositions();
        }
        sizeInitialized = true;

        // An empty base box means nothing has been built yet, so only the background is drawn.
        if( chart.baseBox.isEmpty() ){
            return;
        }

        float zeroLine = getZeroLine();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utilities.dpToPx(1f));

        //Baseline Y
        ColoredPath zero = new ColoredPath(R.color.whiteSlight);
        zero.addPoint(new Point2(0, zeroLine));
        zero.addPoint(new Point2(width, zeroLine));
        paint.setColor(getResources().getColor(zero.color));
        canvas.drawPath(zero.getPath(), paint);

        if (showLabels) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(Utilities.dpToPxInt(14));
            // An alpha of 127 is about half opacity for the labels. It is restored to 255
            // afterwards so that later lines draw fully opaque.
            paint.setAlpha(127);

            float yOffset = zeroLine;
            float left = Utilities.dpToPx(10f);
            // A vertical chart is labeled up and down, and a horizontal chart right and left. A
            // label that returns null is skipped.
            String msg = Utilities.getStringResource(vertical ? R.string.up : R.string.right);
            if (msg != null) {
                canvas.drawText(msg, left, yOffset - Utilities.dpToPxInt(5), paint);
            }
            msg = Utilities.getStringResource(vertical ? R.string.down : R.string.left);
            if (msg != null) {
                canvas.drawText(msg, left, yOffset + Utilities.dpToPxInt(15), paint);
            }
            paint.setAlpha(255);
        }

        if( showTicks ) {
            int counter = 0;
            boolean shouldDrawText = true;
            // The loop walks the points from last to first while counter counts up from 0. As a
            // result, ticks fall every 100 points counted back from the right-hand end.
            for (int shot = chart.points.size() - 1; shot >= 0; shot--) {
                float x = (float) shot * xScale;
                int tick = counter % 100 == 0 ? 6 : 3;

                if (tick == 6) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(x, 0, x, Utilities.dpToPxInt(3), paint);
                }

                if (tick == 6 ){
                    // The tick at counter 0 never gets a label.
                    if ( counter != 0 ) {
                        // Labels alternate on and off, so only counters 100, 300, 500 and so on
                        // are labeled.
                        if ( shouldDrawText ){
                            shouldDrawText = false;

                            // Each 100 points counts as one second, so counter 300 prints as "3s".
                            float second = (float)counter/100f;
                            String unit = labelFormat.format(second);

                            paint.setStyle(Paint.Style.FILL);
                            paint.setTextSize(Utilities.dpToPxInt(6));
                            // The label is centered roughly under the tick. Its baseline is the
                            // raw 6 px tick value plus 8 dp.
                            canvas.drawText(unit, x - Utilities.dpToPxInt(6), tick + Utilities.dpToPxInt(8), paint);
                        } else {
                            shouldDrawText = true;
                        }
                    }
                }

                counter++;
            }
        }

        paint.setStyle(Paint.Style.STROKE);

        Logger.logDebug(logTag, "Drawing "+chart.targets.size()+" paths");

        //ActiveLines
        for( ColoredPath line : chart.targets ){
            paint.setColor(getResources().getColor(line.color));
            canvas.drawPath(line.getPath(), paint);
        }

        //ActivePoints
        for( ScoredArrow shot : chart.points ){
            // Only highlighted points are drawn. They are stroked circles, because the style was
            // left at STROKE.
            if( shot.highlightColor != null ){
                paint.setColor(getResources().getColor(shot.highlightColor));
                canvas.drawCircle(shot.x, shot.y, pointRadius, paint);
            }
        }
    }

    public void set(ArcheryShotAnalyzer analyzer){
        // computePositions, called next, also invalidates the view, so a single call both rebuilds
        // and redraws.
        chart.build(analyzer);

        computePositions();
    }

    public void setComparing(String theMode){
        // The mode is only passed to the builder, and it applies at the next set().
        chart.mode = theMode;
    }

    public void setVertical(boolean isVertical){
        vertical = isVertical;
        // Besides switching the labels, this changes which Y the builder uses. Neither effect
        // appears until the chart is rebuilt and redrawn.
        chart.useFirstY = vertical;
    }
}
