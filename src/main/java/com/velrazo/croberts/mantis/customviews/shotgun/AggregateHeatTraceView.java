/*
 * Overlays the traces of one shot position taken from many sets, fitted and centred on the
 * combined bounding box. addMatchingPoints adds shots to an AggregateTrace, and clearPoints
 * assembles it. computePositions, onSizeReady and setSelected only flag needsUpdate, so the
 * placement in createTraces runs lazily in onDraw. onDraw dereferences selectedTrace whenever
 * tracers exist, so setSelected must be called before such a draw.
 */
package com.velrazo.croberts.mantis.customviews.shotgun;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.model.shotgun.AggregateTrace;
import com.velrazo.croberts.mantis.model.shotgun.HeatShot;
import com.velrazo.croberts.mantis.model.shotgun.ShotFlag;
import com.velrazo.croberts.mantis.model.shotgun.ShotTracer;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSet;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunShot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class AggregateHeatTraceView extends BaseShotgunTraceView {
    private String TAG = "AggregateHeatTraceView";
    public boolean needsUpdate = true;
    public ShotgunShot selectedTrace = null;
    public String filterName = null;
    public Integer filterId = null;
    public AggregateTrace aggregate = new AggregateTrace();
    /**
     * 1-based like the shot numbers, so the default 0 matches no shot.
     */
    public int selectedIndex = 0;

    public AggregateHeatTraceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clearData() {
        aggregate = new AggregateTrace();
        invalidate();
    }

    protected void onSizeReady() {
        needsUpdate = true;
        invalidate();
    }

    public void computePositions() {
        needsUpdate = true;
        invalidate();
    }

    public void addMatchingPoints(ShotgunSet set) {
        for (int i=0; i<set.getShots().size(); i++) {
            ShotgunShot trace =  set.getShots().get(i);

            if (filterId == null || filterId == trace.position) {
                if (filterName == null || filterName.equals(trace.positionLetter)) {
                    if (selectedIndex == i + 1) {
                        aggregate.addShot(trace);
                    }
                }
            }
        }
    }
    /**
     * Runs the aggregate's assembly step over the shots added so far.
     */
    public void clearPoints() {
        aggregate.assembleAggregate();
    }

    public void createTraces() {
        Logger.logDebug(TAG, "createTraces " + aggregate.tracers.size());
        if (aggregate.aggregateBox.isEmpty()) {
            Logger.logDebug(TAG, "aggregate.adjusted_box.isEmpty()");
            return;
        }
        // computeDefaultScale includes baseScale, so user zoom enlarges every trace.
        pixelsPerUnit = computeDefaultScale(aggregate.aggregateBox);

        // Starts from the view centre plus the pan offset. maxZeroX shifts left and maxZeroY
        // shifts down, since screen y grows downward.
        float centerX = (width / 2) + offsetX;
        float centerY = (height / 2) + offsetY;

        Float maxZeroX = aggregate.maxZeroX;
        Float maxZeroY = aggregate.maxZeroY;

        if (maxZeroX != null) {
            centerX -= (maxZeroX * pixelsPerUnit);
        }
        if (maxZeroY != null) {
            centerY += (maxZeroY * pixelsPerUnit);
        }

        for (ShotTracer tracer: aggregate.tracers) {
            if (tracer.baseBox.isEmpty()) {
                continue;
            }
            // Centres each tracer inside the aggregate box by half the size difference; an
            // aggregate width of 10, a tracer width of 6 and 50 px per unit give a 100 px shift
            // left.
            double widthDiff = aggregate.aggregateBox.getWidth() - tracer.baseBox.getWidth();
            float dx_zero = (float) (widthDiff / 2) * pixelsPerUnit;
            double heightDiff = aggregate.aggregateBox.getHeight() - tracer.baseBox.getHeight();

            float scale = pixelsPerUnit;
            float drawX = centerX - dx_zero;
            float drawY = centerY - (float) (heightDiff / 2) * scale;

            tracer.offsetY = drawX;
            tracer.offsetX = drawY;
            tracer.spanX = scale;
            tracer.spanY = scale;
            tracer.driftX = tracer.baseBox.getCenterX() / 2;
            tracer.driftY = tracer.baseBox.getCenterY() / 2;

            Point2 zero = tracer.zeroOffset;
            // A tracer's zero offset moves it right by x and up by y at the same scale, and the
            // stored offsets are overwritten with the shifted values.
            if (zero != null) {
                Logger.logDebug(TAG, "zero is found!");
                drawX += (zero.x * scale);
                drawY -= (zero.y * scale);
                tracer.offsetY = drawX;
                tracer.offsetX = drawY;
            } else {
                Logger.logDebug(TAG, "zero is NULL");
            }

            tracer.buildSmoothPath();
            
            Logger.logDebug(TAG, "Trace has " + tracer.scaledPoints.size() + " points and " + tracer.points.size() + " base_points");
        }
    }

    private float pixelsPerUnit;
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Logger.logDebug(TAG, "Drawing");

        // Returns before createTraces, so a pending update waits until tracers exist.
        if (aggregate.tracers.size() == 0) {
            Logger.logDebug(TAG, "Nothing to draw");
            return;
        }
        Logger.logDebug(TAG, "Drawing " + aggregate.tracers.size() + " traces");

        // Create the points.
        if (needsUpdate) {
            needsUpdate = false;
            createTraces();
        }

        canvas.save();
        // Applies the pinch factor and drag still pending on this frame; the base onTouchEvent
        // resets both after each event, so this is usually identity.
        canvas.scale(scale, scale, width/2, height/2);
        canvas.translate(dragDx, dragDy);
        paint.setStrokeWidth(strokeWidth);


        ShotTracer tracer = null;
        ShotTracer parent = null;

        ArrayList<ShotTracer> last = new ArrayList<>();
        for (ShotTracer t: aggregate.tracers) {

            // The tracer whose lastIndex equals the selected shot's number is drawn highlighted,
            // and all others go into last.
            if (t.lastIndex == selectedTrace.number) {
                tracer = t;
            } else {
                last.add(t);
            }
            if (parent == null) {
                parent = t;
            }
        }

        if (tracer != null) {
            // If several START flags exist, the last one wins; with none, highlightPoint keeps
            // whatever value it had before.
            for (ShotFlag f : tracer.segments) {
                if (f.type.equals("START")) {
                    this.highlightPoint = tracer.scaledPoints.get(f.index);
                }
            }

            if (highlightPoint != null) {
                drawPulseRings(canvas, highlightPoint, pixelsPerUnit);
            }

            paint.setStyle(Paint.Style.STROKE);

            for (ShotTracer t: last) {
                for (ColoredPath path: t.targets) {
                    path.highlighted = true;
                    // A tracer's shot count becomes its path width; a count of 0 draws red,
                    // anything else gray.
                    path.strokeWidth = t.shotCount;
                    if (path.strokeWidth == 0) {

                        paint.setColor(getResources().getColor(R.color.mantisRed));
                    } else {
                        paint.setColor(getResources().getColor(R.color.gray));

                    }

                    canvas.drawPath(path.getPath(), paint);
                }
            }

            // The selected tracer is drawn after the others so it sits on top in its own colours.
            for (ColoredPath path : tracer.targets) {
                path.highlighted = false;
                paint.setColor(getResources().getColor(path.color));
                canvas.drawPath(path.getPath(), paint);
            }

            paint.setStyle(Paint.Style.FILL);

            // Individual points are skipped during a scroll; only the paths and markers are drawn.
            if (!isScrolling) {
                for (HeatShot heat : tracer.scaledPoints) {
                    if (heat.recoiling) {
                        paint.setColor(getResources().getColor(R.color.shotgunrecoil));
                    } else {
                        paint.setColor(getResources().getColor(heat.color));
                    }
                    canvas.drawCircle(heat.x, heat.y, pointRadius, paint);
                }
            }

            drawMarkers(canvas, tracer.segments, tracer.scaledPoints, false);
        } else {
            Logger.logDebug(TAG, "I did not find my draw :(");
        }

        canvas.restore();
    }


    /**
     * Only flags a rebuild, so the new selection is placed and drawn on the next onDraw.
     */
    public void setSelected(ShotgunShot shot) {
        this.selectedTrace = shot;
        computePositions();
    }


}
