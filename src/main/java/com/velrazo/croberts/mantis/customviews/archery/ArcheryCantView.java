/*
 * Shows bow cant in one of two modes. With showShots set, it draws one horizontal red line per
 * analyzed shot, at a height set by that shot's pitch. Otherwise it draws a gray crosshair that
 * moves up or down with angle, a white line rotated by tilt, and text labels for both values.
 * angle, tilt and showShots are public fields, and writing them does not redraw the view. setShots
 * replaces the shot list and does trigger a redraw.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velrazo.croberts.mantis.archery.ArcheryShotAnalyzer;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class ArcheryCantView extends View {

    private String logTag = "ArcheryCantView";
    private DecimalFormat angleFormat = new DecimalFormat("#0.0");
    protected Paint paint;
    /**
     * Measured in degrees. A positive value moves the crosshair up, and the offset is clamped at
     * 25°.
     */
    public float angle;
    /**
     * Measured in degrees. The view rotates the white line by the negated value.
     */
    public float tilt;
    protected int width;
    protected int height;
    protected boolean hasDrawn = false;
    protected float strokeWidth = 4;
    public boolean showShots = false;
    /**
     * Only drawn when showShots is true. setShots replaces the list by reference.
     */
    private ArrayList<ArcheryShotAnalyzer> shots = new ArrayList<>();

    public ArcheryCantView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        initPaint();
    }

    protected void initPaint(){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        strokeWidth = (float)Utilities.dpToPxInt(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (height == 0 && width == 0) {
            return;
        }
        hasDrawn = true;

        int stem = height - 20;
        // integer division: spacing per degree is whole pixels
        float spacing = stem / 60;

        paint.setStrokeWidth(strokeWidth / 2f);

        if (showShots) {
            Logger.logDebug(logTag, "DRAWING " + shots.size() + " SHOTS");
            for (ArcheryShotAnalyzer analyzer : shots) {
                // A null result means the shot has no cant estimate, so the shot is skipped.
                Hashtable<String, Float> measurements = analyzer.estimateCant();
                if( measurements == null ){
                    continue;
                }
                // The map must contain "absolute_pitch", because a missing entry would throw when
                // unboxed to float.
                float pitch = measurements.get("absolute_pitch");
                // The pitch is clamped to ±25° so that lines stay inside the 60-degree span
                // derived from the height.
                if (pitch > 25) {
                    pitch = 25;
                } else if (pitch < -25) {
                    pitch = -25;
                }
                Logger.logDebug(logTag, "Drawing line for " + pitch);

                // Higher pitch draws higher on screen. For example, a height of 620, a spacing of
                // 10 and a pitch of 30 clamped to 25 give y = 310 − 250 = 60.
                float y = (float)height / 2f - pitch * spacing;
                // Each line runs from a quarter to three quarters of the view width.
                float offset = (float)width / 4f;
                float center = (float)width / 2f;

                ColoredPath swipe = new ColoredPath(R.color.mantisRed);
                swipe.addPoint(new Point2(center - offset, y));
                swipe.addPoint(new Point2(center + offset, y));
                paint.setColor(getResources().getColor(swipe.color));
                canvas.drawPath(swipe.getPath(), paint);
            }

            // Shot mode replaces the crosshair drawing completely.
            return;
        }

        // At an angle of 0 the sign comes out as −1, but deg is 0 so the move is still 0.
        float extension = angle > 0 ? 1f : -1f;
        float deg = Math.abs(angle);
        deg = deg > 25 ? 25 : deg;
        // For example, an angle of −12 with a spacing of 10 gives a move of −120, which shifts the
        // crosshair 120 px below center.
        float move = deg * spacing * extension;

        float offset = (float)width / 2f;
        float center = (float)height / 2f;
        float yaw = tilt * -1;

        // The vertical and horizontal paths are each 100 dp long and centered on the origin, which
        // becomes the crosshair center after the translate.
        ColoredPath vertical = new ColoredPath(R.color.cellGray);
        vertical.addPoint(new Point2(0, Utilities.dpToPxInt(50)));
        vertical.addPoint(new Point2(0, Utilities.dpToPxInt(-50)));

        ColoredPath horizontal = new ColoredPath(R.color.cellGray);
        horizontal.addPoint(new Point2(Utilities.dpToPx(-50), 0));
        horizontal.addPoint(new Point2(Utilities.dpToPx(50), 0));

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.whiteSlight));



        canvas.save();
        // Moving the origin here lets both paths and both labels follow the crosshair as a single
        // unit.
        canvas.translate(offset, center - move);

        paint.setColor(getResources().getColor(vertical.color));
        canvas.drawPath(vertical.getPath(), paint);
        canvas.drawPath(horizontal.getPath(), paint);

        paint.setTextSize(Utilities.dpToPxInt(14));
        String message = angleFormat.format(angle)+"°";
        paint.setColor(getResources().getColor(R.color.heat_yellow));
        paint.setStyle(Paint.Style.FILL);
        // An x of −offset is the left edge of the view. The angle label sits 20 dp below the
        // crosshair center.
        canvas.drawText(message, -offset, Utilities.dpToPxInt(20), paint);

        float compareDegree = tilt > 135f && tilt < 100f ? 180f - tilt : tilt;
        // This value is negated in the same way as yaw, and it is labeled 40 dp above the center.
        message = angleFormat.format((compareDegree * -1f))+"°";
        paint.setColor(getResources().getColor(R.color.whiteSlight));
        canvas.drawText(message, -offset, Utilities.dpToPxInt(-40), paint);


        paint.setColor(getResources().getColor(R.color.whiteSlight));
        paint.setStrokeWidth(strokeWidth / 2f);
        paint.setStyle(Paint.Style.STROKE);

        // The rotation pivots on the crosshair center. The gray vertical drawn earlier stays
        // upright as a reference, while this white copy leans by the tilt.
        canvas.rotate(yaw);
        canvas.drawPath(vertical.getPath(), paint);

        // The restore undoes both the translate and the rotate, so the next frame starts from an
        // untouched canvas.
        canvas.restore();
    }

    @Override
    protected void onSizeChanged( int w, int h, int wOld, int hOld){
        super.onSizeChanged(w, h, wOld, hOld);

        width = w;
        height = h;

        // The view only redraws itself here until the first draw has happened.
        if( !hasDrawn ){
            invalidate();
        }
    }

    public void setShots(ArrayList<ArcheryShotAnalyzer> theShots){
        shots = theShots;

        invalidate();
    }
}
