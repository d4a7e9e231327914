package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ThemeColors;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class LiveTraceView extends View {
    // The most recent trace points.
    public ArrayList<Point> points = new ArrayList<Point>();

    // The paint used to draw the live trace data.
    Paint paint;

    // The inner and outer radius of the points to be drawn.
    private int innerRadius = 4;
    private int outerRadius = 8;

    // The size of the live trace view.
    public int viewWidth, viewHeight;

    /**
     * Constructor.
     * @param context A reference to the Context in which the view is running.
     * @param attrs The attribute set.
     */
    public LiveTraceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * Initializes the Paint object used to draw the live trace points.
     */
    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The radii are converted from dp to pixels: 2dp for the inner circle and 4dp for the
        // outer one.
        innerRadius = Utilities.dpToPxInt(2);
        outerRadius = Utilities.dpToPxInt(4);
    }

    /**
     * Draws the live trace.
     * @param canvas A reference to the Canvas on which to draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the first 51 points faded and the rest in full color.
        @SuppressWarnings("unchecked")
        ArrayList<Point> tmpPoints = (ArrayList<Point>) points.clone();
        for (int i = 0; i < tmpPoints.size(); ++i) {
            Point p = null;
            try {
                p = tmpPoints.get(i);
            }
            catch (Exception ignored) {

            }
            if (p != null) {
                // Because i is always below the size, modIndex equals i. Indexes 0 to 50 are
                // faded, and with 51 or fewer points every point is faded.
                int modIndex = tmpPoints.size() > 0 ? i % tmpPoints.size() : 0;
                boolean gray = tmpPoints.size() > 0 && modIndex <= 50;
                if (!gray) {
                    paint.setColor(ThemeColors.getGrayIfLightTheme());
                }
                else if (ShooterSettings.getInstance().isLightTheme()) {
                    paint.setColor(getResources().getColor(R.color.lightMantisGray));
                }
                else  {
                    paint.setColor(getResources().getColor(R.color.white35));
                }
                canvas.drawCircle(p.x, p.y, outerRadius, paint);
                if (!gray) {
                    paint.setColor(getResources().getColor(R.color.mantisRed));
                }
                else  {
                    paint.setColor(getResources().getColor(R.color.mantisRed40));
                }
                canvas.drawCircle(p.x, p.y, innerRadius, paint);
            }

        }
    }

    /**
     * The callback for handling size changes. Stores the new size of the view.
     * @param w The new width of the view.
     * @param h The new height of the view.
     * @param oldw The old width of the view.
     * @param oldh The old height of the view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }
}
