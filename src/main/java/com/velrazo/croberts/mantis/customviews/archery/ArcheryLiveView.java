/*
 * Plots recent arrow positions as a fading scatter over faint concentric rings, scaled to fit the
 * view. addShot puts each shot at the front of the history, trims the history and reruns
 * layoutShots. layoutShots maps every raw point into view pixels and stores the projected list and
 * bounds that onDraw reads. onSizeChanged only stores the view size, and layout reads it, so a
 * resize shows after the next shot.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.archery.ScoredArrow;
import com.velrazo.croberts.mantis.model.shotgun.BoundingBox;
import com.velrazo.croberts.mantis.trace.TraceSnapshot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class ArcheryLiveView extends View {
    private int viewWidth;
    private int viewHeight;

    private Paint paint;

    /**
     * History cap, starting at 30. While the list is below the cap, each add reloads the cap from
     * the pipe's window size divided by 6.
     */
    private int maxShots = 30;
    private ArrayList<ScoredArrow> shots = new ArrayList<>();
    private ArrayList<ScoredArrow> projectedShots = new ArrayList<>();

    private float dataCenterX = 0;
    private float dataCenterY = 0;
    private float centerX = 0;
    private float centerY = 0;
    /**
     * Smallest data span, in raw units, that the layout scales to, so a single shot or a tight
     * cluster is not blown up to fill the view. It is also the radius of the outermost ring.
     */
    private float minRange = 5;
    private int dotRadius = 4;

    private BoundingBox projectedBounds = new BoundingBox();
    private BoundingBox rawBounds = new BoundingBox();

    public ArcheryLiveView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        projectedShots = new ArrayList<>();
        shots = new ArrayList<>();
        initPaint();
    }

    /**
     * Scales by the larger data side, floored at minRange, against 80% of the view's smaller side,
     * and negates Y so a larger data y is drawn higher. Example: a 500x400 view gives a scaler of
     * 320. With data 10 wide and 4 tall the divisor is 10, so a point 5 right of the data center
     * lands 160 px right of the view center, and a point 2 above it lands 64 px above.
     */
    private void layoutShots() {
        BoundingBox rawLayoutBounds = new BoundingBox();
        for (TraceSnapshot point : shots) {
            rawLayoutBounds.addPoint(point);
        }
        float dataWidth = rawLayoutBounds.getWidth();
        float dataHeight = rawLayoutBounds.getHeight();
        dataCenterX = rawLayoutBounds.minX + (dataWidth / 2.0f);
        dataCenterY = rawLayoutBounds.minY + (dataHeight / 2.0f);
        centerX = viewWidth / 2.0f;
        centerY = viewHeight / 2.0f;

        float maxDataDimensionChange = Math.max(Math.max(dataWidth, dataHeight), minRange);
        float maxViewDimension = Math.min(viewWidth, viewHeight);
        float viewScaler = 0.8f * maxViewDimension;
        float layoutCenterX = centerX;
        float layoutCenterY = centerY;
        BoundingBox projectedLayoutBounds = new BoundingBox();
        // This local shadows the field and is only published at the end, after the loop. Only the
        // first 100 shots feed either bounds box.
        BoundingBox rawBounds = new BoundingBox();
        ArrayList<ScoredArrow> computed = new ArrayList<>();
        for (int i = 0; i < shots.size(); i++) {
            Point2 point = shots.get(i);
            float newDataX = (point.x - dataCenterX) / maxDataDimensionChange * viewScaler + layoutCenterX;
            float newDataY = (point.y - dataCenterY) / maxDataDimensionChange * -viewScaler + layoutCenterY;
            // Once the spread exceeds the minimum range, the rings follow the newest shot
            if (maxDataDimensionChange > minRange && i == 0) {
                // Index 0 is the newest shot, because addShot inserts at the front.
                centerX = newDataX;
                centerY = newDataY;
            }

            ScoredArrow transformedPoint = new ScoredArrow(newDataX, newDataY);
            computed.add(transformedPoint);

            if (i < 100) {
                rawBounds.addPoint(point);
                projectedLayoutBounds.addPoint(transformedPoint);
            }
        }

        projectedBounds = projectedLayoutBounds;
        this.rawBounds = rawBounds;
        projectedShots = computed;
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        dotRadius = Utilities.dpToPxInt(2);
    }

    public void addShot(ScoredArrow point) {
        // Inserting at index 0 keeps the newest shot first, so it gets the strongest alpha in
        // onDraw and is the one layoutShots uses to recenter the rings.
        shots.add(0, point);

        // The count is taken after the insert, so reaching maxShots drops the oldest shot. For
        // example, a window size of 180 makes the cap 30.
        if (shots.size() >= maxShots) {
            shots.remove(shots.size() - 1);
        } else {
            maxShots = DataPipe.getInstance().windowSize / 6;
        }
        layoutShots();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int grey = getResources().getColor(R.color.whiteSlight);
        int red = getResources().getColor(R.color.mantisRed);

        if (!(rawBounds.isEmpty()) && projectedShots.size() > 0) {
            BoundingBox normalizedRaw = rawBounds.normalizedCopy();
            BoundingBox normalizedProjected = projectedBounds.normalizedCopy();
            Double rawDiagonal = normalizedRaw.getDiagonalLength();
            Double projectedDiagonal = normalizedProjected.getDiagonalLength();

            if (rawDiagonal != null && projectedDiagonal != null) {
                // Converts minRange from data units to pixels, using the ratio of the projected
                // diagonal to the raw diagonal of the same shots.
                float minDiagonalRing = (float) (((double) minRange) * projectedDiagonal / rawDiagonal);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Utilities.dpToPx(1));
                paint.setColor(grey);

                // Draws eleven rings from the outside in, with radius i/10 of the base ring and
                // alpha 0.15 + 0.05i. The outer ring gets alpha 165 and the zero-radius center
                // ring gets 38.
                for (int i = 10; i >= 0; i--) {
                    double percent = (0.15 + (((double) i) * 0.05));
                    paint.setAlpha((int) (255 * percent));
                    canvas.drawCircle(centerX, centerY, (i / 10.0f) * minDiagonalRing, paint);
                }
            }
        }

        for (int i = 0; i < projectedShots.size(); i++) {
            Point2 projectedPoint = projectedShots.get(i);
            // Fades linearly with age: with 4 shots, index 0 gets alpha 255 and index 3 gets alpha
            // 63.
            float alpha = (float) (projectedShots.size() - i) / (float) projectedShots.size();

            paint.setColor(grey);
            paint.setAlpha((int) (alpha * 255));
            canvas.drawCircle(projectedPoint.x, projectedPoint.y, dotRadius * 2, paint);
            paint.setColor(red);
            paint.setAlpha((int) (alpha * 255));
            canvas.drawCircle(projectedPoint.x, projectedPoint.y, dotRadius, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        viewWidth = w;
        viewHeight = h;
    }
}
