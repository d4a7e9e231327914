/*
 * onDraw recomputes the whole dial from the current size and padding on every pass. It draws in
 * layers, each over the one before: the ring and ticks, then the needle, then the value label. One
 * Paint is reused, and each layer resets its style, width and colour first.
 */
package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ThemeColors;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.Locale;

/**
 * Compass of the absolute pitch in degrees: a needle from the centre of a dial with a tick every
 * 30 degrees, pointing up at 0 and turning clockwise with angle, and the value written under it.
 * The caller sets angle and invalidates the view.
 */
public class AbsPitchCompass extends View {

    public float angle = 0f;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AbsPitchCompass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = Utilities.dpToPx(12f);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Space of 1.5 text heights is kept below the dial for the label.
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - textSize * 1.5f;
        // For a 200 × 240 px view without padding and a 24 px text size, height becomes 240 − 36 =
        // 204, so radius = min(200, 204) / 2 − 4 = 96 at a 2 dp inset of 4 px.
        float radius = Math.min(width, height) / 2f - Utilities.dpToPx(2f);
        // A view too small for the dial draws nothing.
        if (radius <= 0) return;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utilities.dpToPx(1f));
        paint.setColor(ThemeColors.getGrayIfLightTheme());
        canvas.drawCircle(cx, cy, radius, paint);
        float tick = Utilities.dpToPx(6f);
        for (int degrees = 0; degrees < 360; degrees += 30) {
            canvas.save();
            // Each tick is drawn at twelve o'clock and then rotated into place, which gives 12
            // ticks in all; restore undoes the rotation before the next one.
            canvas.rotate(degrees, cx, cy);
            canvas.drawLine(cx, cy - radius, cx, cy - radius + tick, paint);
            canvas.restore();
        }

        paint.setStrokeWidth(Utilities.dpToPx(3f));
        paint.setColor(getResources().getColor(R.color.mantisRed));
        canvas.save();
        // On the screen, a positive canvas rotation turns clockwise, so a negative angle leans the
        // needle to the left.
        canvas.rotate(angle, cx, cy);
        canvas.drawLine(cx, cy, cx, cy - radius, paint);
        canvas.restore();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ThemeColors.getGrayIfLightTheme());
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline sits 1.4 text sizes below the ring, inside the reserved 1.5. The default
        // locale sets the decimal separator.
        canvas.drawText(String.format(Locale.getDefault(), "%.1f°", angle), cx, cy + radius + textSize * 1.4f, paint);
    }
}
