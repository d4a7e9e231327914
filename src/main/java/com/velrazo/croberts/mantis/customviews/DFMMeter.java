package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ThemeColors;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

/**
 * Dry-fire meter of a DFMX device: the last MAX_SAMPLES readings (0 to 255, one per packet) drawn
 * as a line from left to right, with the newest reading as a level bar on the right edge.
 * addSample only stores the reading and may be called from any thread; the caller invalidates the
 * view on the UI thread.
 */
public class DFMMeter extends View {

    private static final int MAX_SAMPLES = 200;
    private static final float MAX_VALUE = 255f;

    private final ArrayList<Integer> samples = new ArrayList<>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DFMMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSample(int value) {
        synchronized (samples) {
            samples.add(value);
            if (samples.size() > MAX_SAMPLES) {
                samples.remove(0);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ArrayList<Integer> copy;
        synchronized (samples) {
            copy = new ArrayList<>(samples);
        }

        float barWidth = Utilities.dpToPx(8f);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight() - barWidth * 2;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float range = bottom - top;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utilities.dpToPx(1f));
        paint.setColor(ThemeColors.getGrayIfLightTheme());
        canvas.drawLine(left, bottom, right, bottom, paint);

        if (copy.isEmpty() || right <= left) return;

        float step = (right - left) / (MAX_SAMPLES - 1);
        paint.setColor(getResources().getColor(R.color.mantisRed));
        paint.setStrokeWidth(Utilities.dpToPx(2f));
        float lastX = 0;
        float lastY = 0;
        for (int i = 0; i < copy.size(); i++) {
            float x = left + i * step;
            float y = bottom - range * Math.min(copy.get(i), MAX_VALUE) / MAX_VALUE;
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            lastX = x;
            lastY = y;
        }

        paint.setStyle(Paint.Style.FILL);
        float level = bottom - range * Math.min(copy.get(copy.size() - 1), MAX_VALUE) / MAX_VALUE;
        canvas.drawRect(getWidth() - getPaddingRight() - barWidth, level, getWidth() - getPaddingRight(), bottom, paint);
    }
}
