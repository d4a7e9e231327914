/*
 * Draws a timeline of sample buckets. Each bucket spans 16 horizontal slots. set() stores the
 * buckets and derives xStep and yScale from the public width and baseline, so those two fields
 * must be assigned before set() is called. onDraw then labels every fourth slot and plots one dot
 * per bound, joined by lines. It finishes with two full-width lines at the averaged min Y and min
 * X of the plotted bounds.
 */
package com.velrazo.croberts.mantis.customviews.motion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.sample.Bounds;
import com.velrazo.croberts.mantis.sample.SampleBucket;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class StabilitySummaryView extends View {

    private String tag = "StabilityView";
    public float width = 1;
    public float baseline = 1;

    /**
     * Holds the largest max X seen by set(); both clear() and set() reset it to null before it is
     * recomputed.
     */
    private Float maxValue = null;
    private ArrayList<SampleBucket> buckets = new ArrayList<>();
    private Paint paint;

    public StabilitySummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void clear() {
        maxValue = null;
        buckets.clear();
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // xStep and yScale are only computed in set(), so nothing can be placed until buckets
        // exist.
        if (buckets.size() == 0 ) {
            return;
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utilities.dpToPxInt(0.5f));
        paint.setTextSize(Utilities.dpToPxInt(12));
        paint.setColor(getResources().getColor(R.color.cellGray));

        Logger.logDebug(tag, "There are " + buckets.size()  + " sets to timeline");
        int wCount = 0;
        // Each bucket gets four labels, at slots 0, 4, 8 and 12, and wCount keeps running across
        // buckets; with two buckets the labels 0 to 7 land at slots 0, 4, 8, …, 28 times xStep.
        for (int i=0; i<buckets.size(); i++) {
            for (int s= 0; s<16; s+=4) {
                int x = i * 16;
                float x2 = x + s;
                String val = "" + wCount;
                x2 *= xStep;

                Logger.logDebug(tag, "second: " + val + " x: " + x2);
                canvas.drawText(val,x2 + Utilities.dpToPxInt(5), Utilities.dpToPxInt(25), paint);
                wCount++;
            }
        }

        paint.setStrokeWidth(Utilities.dpToPxInt(1.5f));

        // Max Y is divided by this value to get an offset in slots inside the bucket; with the
        // default 50, a max Y of 400 adds 8 slots, so bucket 1 plots at slot 24.
        float scale = 50f;
        if (sampleSize == 10) {
            scale = 125f;
        }

        float rad = Utilities.dpToPxInt(2f);

        int count = 0;
        float ave_x = 0;
        float ave_y = 0;

        Point2 last_p = null;
        for (int i=0; i<buckets.size(); i++) {
            SampleBucket b = buckets.get(i);
            for (int j=0; j<b.getBounds().size(); j++) {
                Bounds s = b.getBounds().get(j);

                paint.setColor(getResources().getColor(R.color.mantisGray));
                float index = (i * 16);
                index += (s.getMaxY() / scale);
                float h = xStep * index;

                Logger.logDebug(tag, j + ": Put line at " + h);
                float min_y = s.getMinY();

                float min_x = s.getMinX();
                float max_x = s.getMaxX();

                // A bound whose max X maps above the top edge is skipped entirely: it is left out
                // of the averages, and last_p keeps the previous dot, so the next line bridges the
                // gap.
                float y = baseline - (yScale * max_x);

                if (y < 0 ) {
                    continue;
                }
                ave_x += s.getMinX();
                ave_y += s.getMinY();
                count++;

                paint.setColor(getResources().getColor(R.color.lightGray));
                paint.setColor(getResources().getColor(R.color.com_facebook_blue));
                canvas.drawCircle(h, y, rad, paint);

                paint.setColor(getResources().getColor(R.color.cellGray));
                if (last_p != null) {
                    canvas.drawLine(h, y, last_p.x, last_p.y, paint);
                }

                last_p = new Point2(h, y);
            }
        }

        // The averages cover only the plotted bounds and use the same yScale and baseline as the
        // dots.
        if (count > 0) {
            float cY = baseline - (yScale * (ave_y / count));
            float mY = baseline - (yScale * (ave_x / count));

            paint.setColor(getResources().getColor(R.color.heat_green));
            canvas.drawLine(0, cY, width, cY, paint);

            paint.setColor(getResources().getColor(R.color.heat_red));
            canvas.drawLine(0, mY, width, mY, paint);

        }
    }

    private float yScale;

    private float xStep;
    private int sampleSize = 4;

    /**
     * An empty list is ignored and the previous data stays shown. Otherwise the view keeps the
     * caller's list itself, so later changes to that list show up on the next draw.
     */
    public void set(ArrayList<SampleBucket> l) {
        if (l.size() == 0) {
            return;
        }
        maxValue = null;

        buckets = l;

        int count = 0;
        float ave = 0;
        for (SampleBucket b : l) {
            count += 16;
            for (Bounds s : b.getBounds()) {
                float val = s.getMinX();
                ave += val;
                if (maxValue == null || s.getMaxX() > maxValue) {
                    maxValue = s.getMaxX();
                }
            }
        }
        // The slot count is 16 per bucket regardless of how many bounds it holds; for example,
        // width 640 with 2 buckets gives 32 slots and an xStep of 20 px.
        float x_size = ((float)count);
        xStep = width / x_size;

        // The sum of min X is averaged over slots, not bounds; a value equal to this average maps
        // to y = baseline − yScale·ave = 0, the top edge.
        ave /= x_size;

        yScale = baseline / ave;

        invalidate();
    }

    /**
     * Does not invalidate, so the new divisor only applies on the next draw.
     */
    public void setSampleSize(int size){
        sampleSize = size;
    }
}
