/*
 * Draws a fixed vertical angle scale running from +30° at the top down to −30° at the bottom, with
 * one tick per degree and a text label on every 15°. The view keeps its own width and height from
 * onSizeChanged. onDraw does nothing until either size is known. The tick spacing is derived from
 * that height, so the scale stretches to fill the view.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

import java.text.DecimalFormat;

public class ArcheryCantAxisView extends View {

    private DecimalFormat angleFormat = new DecimalFormat("#0.0");
    protected Paint paint;
    protected int width;
    protected int height;
    protected float strokeWidth = 4;
    protected boolean hasDrawn = false;

    public ArcheryCantAxisView(Context context, AttributeSet attributeSet){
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
    protected void onDraw(Canvas canvas){
        // Before the first layout both sizes are 0, so there is nothing to measure against.
        if( height == 0 && width == 0){
            return;
        }
        hasDrawn = true;

        float center = (float)width/2f;
        // The 20 px reserve keeps the lowest ticks off the bottom edge.
        int stem = height - 20;
        // integer division: tick spacing is whole pixels
        float spacing = stem / 60;

        paint.setStrokeWidth(strokeWidth / 2f);

        canvas.save();
        // All x values below are relative to the horizontal center of the view.
        canvas.translate(center, 0);

        int degrees = 0;
        int pos = 0;
        paint.setColor(getResources().getColor(R.color.whiteSlight));
        paint.setStrokeWidth(Utilities.dpToPx(1f));
        paint.setTextSize(Utilities.dpToPxInt(10));

        // The loop covers 61 steps, from +30 down to −30. pos counts up from 0 alongside, so +30
        // is drawn at the top and −30 at the bottom.
        for(degrees = 30; degrees >= -30; degrees--){
            // Major ticks fall on multiples of 15, which are 30, 15, 0, −15 and −30. They are 15
            // px wide instead of 10.
            float size = degrees % 15 == 0 ? 15 : 10;
            // The tick starts half a size left of center. The two segments then run from −size/2
            // to 1.5·size, so a major tick spans −7.5 to 22.5.
            float sizeHalf = size / -2f;
            float y = ((float) pos * spacing) + Utilities.dpToPxInt(10);

            // The style is reset on each pass because the label branch below switches the paint to
            // FILL.
            paint.setStyle(Paint.Style.STROKE);

            ColoredPath left = new ColoredPath(R.color.whiteSlight);
            left.addPoint(new Point2(sizeHalf, y));
            left.addPoint(new Point2(sizeHalf + size, y));
            canvas.drawPath(left.getPath(), paint);

            ColoredPath right = new ColoredPath(R.color.whiteSlight);
            right.addPoint(new Point2(sizeHalf + size, y));
            right.addPoint(new Point2(sizeHalf + size + size, y));
            canvas.drawPath(right.getPath(), paint);

            if( size == 15 ){
                paint.setStyle(Paint.Style.FILL);
                // With the "#0.0" pattern, a value of −15 prints as "-15.0°".
                String tag = angleFormat.format(degrees)+"°";
                // The label is placed 10 dp past the end of the left segment, with its baseline on
                // the tick's y.
                canvas.drawText(tag, sizeHalf + size + Utilities.dpToPxInt(10), y, paint);
            }

            pos++;
        }

        canvas.restore();
    }

    @Override
    protected void onSizeChanged( int w, int h, int wOld, int hOld){
        super.onSizeChanged(w, h, wOld, hOld);

        width = w;
        height = h;

        // A size change only forces a redraw until the first draw has happened.
        if( !hasDrawn ){
            invalidate();
        }
    }
}
