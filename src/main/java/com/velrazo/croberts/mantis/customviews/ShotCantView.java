/*
 * Draws a circular level gauge for shot cant. The gauge has a horizontal baseline, a fixed level
 * bubble above center, a translucent double cone covering the lowest to highest cant, and rotated
 * lines for the average and the selected shot. setShotData derives the min, max, average and
 * selected markers from the first absoluteRoll value of each shot and invalidates; setSelected
 * replaces only the selected marker. onDraw reads those markers plus the size stored by
 * onSizeChanged, and rotates each line by the negated cant in degrees.
 */
package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ShotCantView extends View {

    protected Paint paint;
    protected int width;
    protected int height;

    private String tag = "ShotCantView";

    /**
     * Prints one decimal place with at least one integer digit; 2 prints as 2.0.
     */
    private DecimalFormat formatter = new DecimalFormat("#0.0");

    protected boolean hasDrawn = false;
    protected float strokeWidth = 4;

    private Shot selectedShot = null;
    /**
     * Negated mean of the first roll samples. The labels are negated too, while Markers keep the
     * raw roll values.
     */
    public float averageCant = 0;
    public String averageLabel = "";
    public String selectedLabel = "";
    private Marker selectedMarker = null;
    private Marker averageMarker = null;
    private Marker minMarker = null;
    private Marker maxMarker = null;

    public ShotCantView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    protected void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        strokeWidth = Utilities.dpToPxInt(4);
    }

    /**
     * Resets all markers and labels before recomputing, so shots without roll data simply leave
     * them empty.
     */
    public void setShotData(ArrayList<Shot> shots, Shot selectedShot) {
        this.selectedShot = selectedShot;
        selectedMarker = null;
        averageMarker = null;
        minMarker = null;
        maxMarker = null;
        selectedLabel = "";
        averageLabel = "";
        Logger.logDebug(tag,"num of shots: " + shots.size());
        Float maxCant = null;
        Float minCant = null;
        int sumCount = 0;
        float cantSum = 0;
        for (int i = 0; i < shots.size(); i++) {
            Shot s = shots.get(i);
            // Shots with null or empty absoluteRoll are skipped and don't count toward the
            // average.
            if (s.absoluteRoll == null || s.absoluteRoll.size() == 0) {
                continue;
            }
            sumCount++;
            float cant = s.absoluteRoll.get(0);
            cantSum += cant;
            Logger.logDebug(tag,i+": cant: " + cant);
            if (maxCant == null || cant > maxCant) maxCant = cant;
            if (minCant == null || cant < minCant) minCant = cant;
        }
        // The min, max and average markers are created only when at least two shots have roll
        // data; with one such shot only the selected marker can appear. Example: first rolls 2, 4
        // and -3 give average 1, averageCant -1 and label -1.0°.
        if (sumCount > 1) { //make sure theres  more than one point, not going to average a single point
            float averageVal = cantSum / (float) sumCount;
            this.averageCant = -1 * averageVal;
            averageLabel = formatter.format(averageCant) + "°";
            averageMarker = new Marker("average",averageVal);
            if (minCant != null) minMarker = new Marker("min",minCant);
            if (maxCant != null) maxMarker = new Marker("max",maxCant);
        }
        if (selectedShot != null) {
            if (selectedShot.absoluteRoll != null && selectedShot.absoluteRoll.size()  > 0) {
                selectedLabel = formatter.format(-1*selectedShot.absoluteRoll.get(0)) + "°";
                selectedMarker = new Marker("selected",selectedShot.absoluteRoll.get(0));
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Returns only while both sizes are still 0, the state before onSizeChanged runs.
        if (height == 0 && width == 0) return;
        this.hasDrawn = true;
        this.paint.setStrokeWidth(this.strokeWidth/2);
        float centerX = width/2f;
        float centerY = height/2f;
        // The radius leaves a 3 dp margin inside the smaller half-dimension.
        float r = Math.min(centerX,centerY) - Utilities.dpToPxInt(3);
        this.paint.setColor(getResources().getColor(R.color.gray));
        canvas.save();
        canvas.translate(centerX,centerY);


        // The bubble radius is 15% of r, and its center is r/2 above the gauge center, since
        // negative y points up.
        float bubbleRadius = r * .15f;
        float bubbleHoffset = -r/2;

        this.paint.setStrokeWidth(Utilities.dpToPx(1));

        // middle level bubble
        canvas.drawCircle(0,bubbleHoffset,bubbleRadius,this.paint);
        ColoredPath mTicks = new ColoredPath(R.color.cellGray);
        mTicks.addPoint(new Point2(0,bubbleHoffset - bubbleRadius));
        mTicks.addPoint(new Point2(0,bubbleHoffset + bubbleRadius));

        ColoredPath mTicksH = new ColoredPath(R.color.cellGray);
        mTicksH.addPoint(new Point2(-bubbleRadius,bubbleHoffset));
        mTicksH.addPoint(new Point2(bubbleRadius,bubbleHoffset));

        canvas.drawPath(mTicks.getPath(),this.paint);
        canvas.drawPath(mTicksH.getPath(),this.paint);

        ColoredPath baseLine = new ColoredPath(R.color.gray);
        baseLine.addPoint(new Point2(-r,0));
        baseLine.addPoint(new Point2(r,0));

        // Draws pie wedges from -max to -min degrees, matching the marker rotations below: min -3
        // and max 5 give startAngle -5 and sweep 8. The second arc mirrors the wedge 180°
        // opposite.
        if (minMarker != null && maxMarker != null) {
            RectF coneMaxMin = new RectF(-r, -r, r, r);
            this.paint.setColor(getResources().getColor(R.color.whiteSlight));
            this.paint.setStyle(Paint.Style.FILL);
            // 15% of full alpha (38); it is reset to 255 afterwards because paint is shared.
            this.paint.setAlpha(255*15/100);
            float startValue = minMarker.value;
            float endValue = maxMarker.value;
            float startAngle = -endValue;
            float sweepAngle = -(startValue - endValue);
            canvas.drawArc(coneMaxMin, startAngle, sweepAngle, true, this.paint);
            canvas.drawArc(coneMaxMin, startAngle + 180, sweepAngle, true, this.paint);
            this.paint.setAlpha(255);
        }


        this.paint.setColor(getResources().getColor(baseLine.color));
        this.paint.setStyle(Paint.Style.STROKE);

        this.paint.setStrokeWidth(this.strokeWidth/4);
        canvas.drawPath(baseLine.getPath(),this.paint);
        // The canvas is restored before the markers, which each apply their own translate and
        // rotate.
        canvas.restore();

        // bubble levels

        ArrayList<Marker> markersToDraw = new ArrayList<>();
        // The average marker is added first so the selected line and bubble draw on top of it.
        if (averageMarker != null) markersToDraw.add(averageMarker);
        if (selectedMarker != null) markersToDraw.add(selectedMarker);


        for (Marker m: markersToDraw) {
            // Positive degrees rotate the Android canvas clockwise, so negating the roll turns the
            // line the opposite way.
            float rotation = m.value*-1;
            paint.setStyle(Paint.Style.STROKE);
            float offsetPercentageH = 1;
            if (m.label.equals("selected")) {
                this.paint.setStrokeWidth(this.strokeWidth/2);
                this.paint.setAlpha(255);
                this.paint.setColor(getResources().getColor(R.color.whiteSlight));
            } else if (m.label.equals("average")) {
                this.paint.setStrokeWidth(this.strokeWidth/4);
                this.paint.setColor(getResources().getColor(R.color.heat_orange));
                this.paint.setAlpha(255*15/100);
                // The average line reaches 35% of r on each side; the selected line spans the full
                // diameter.
                offsetPercentageH = .35f;
            }
            canvas.save();
            canvas.translate(centerX,centerY);
            canvas.rotate(rotation);
            Logger.logDebug(tag, "Rotate: " + rotation);
            ColoredPath line = new ColoredPath(R.color.cellGray);
            line.addPoint(new Point2(-r*offsetPercentageH,0));
            line.addPoint(new Point2(r*offsetPercentageH,0));
            canvas.drawPath(line.getPath(),this.paint);

            // The selected bubble is drawn inside the rotated frame, so it tilts with the selected
            // line away from the fixed bubble.
            if (m.label.equals("selected")) {
                this.paint.setStrokeWidth(Utilities.dpToPx(1));

                canvas.drawCircle(0,bubbleHoffset,bubbleRadius,this.paint);
                ColoredPath mTicks1 = new ColoredPath(R.color.cellGray);
                mTicks1.addPoint(new Point2(0,bubbleHoffset - bubbleRadius));
                mTicks1.addPoint(new Point2(0,bubbleHoffset + bubbleRadius));

                ColoredPath mTicksH1 = new ColoredPath(R.color.cellGray);
                mTicksH1.addPoint(new Point2(-bubbleRadius,bubbleHoffset));
                mTicksH1.addPoint(new Point2(bubbleRadius,bubbleHoffset));

                canvas.drawPath(mTicks1.getPath(),this.paint);
                canvas.drawPath(mTicksH1.getPath(),this.paint);
            }
            canvas.restore();

            // Sets a neutral color between markers; style, width and alpha are set again for each
            // label.
            this.paint.setColor(getResources().getColor(R.color.mantisGray));

        }


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w,h,oldw,oldh);
        this.width = w;
        this.height = h;
        // Redraws on resize only until the first draw has happened.
        if (!this.hasDrawn) {
            invalidate();
        }
    }

    /**
     * Only the selected marker changes; the labels and the min, max and average markers stay as
     * the last setShotData left them. A null shot, or one without roll data, clears the marker.
     */
    public void setSelected(Shot shot) {
        this.selectedShot = shot;
        if (selectedShot == null || selectedShot.absoluteRoll == null || selectedShot.absoluteRoll.size() == 0) {
            selectedMarker = null;
        } else {
            selectedMarker = new Marker("selected", selectedShot.absoluteRoll.get(0));
        }
        invalidate();
    }

    /**
     * Pairs a role name, which onDraw compares against "selected" and "average", with a raw roll
     * value used as rotation degrees.
     */
    private class Marker {
        public String label = "";
        public float value = 0;
        public Marker(String label, float value) {
            this.label = label;
            this.value = value;
        }
    }
}
