package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import com.velrazo.croberts.mantis.customviews.scalable.BaseScalableView;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.model.holster.HolsterCurve;
import com.velrazo.croberts.mantis.model.holster.HolsterTrace;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ThemeColors;

import java.util.ArrayList;

public class HolsterTraceView extends BaseScalableView {

    // The log tag for this class.
    private String logTag = "HolsterTraceView";

    // The traces to draw.
    public ArrayList<RecoilShot> traces = new ArrayList<>();

    // The object used to compute the holster traces.
    private HolsterTrace holster = new HolsterTrace();

    // Whether the current set of traces needs to be processed again.
    private boolean needsRebuild = false;

    /**
     * This holds the last zoom computed in computePositions.
     */
    private float zoom;

    /**
     * This defaults to 0, so the first curve is highlighted until setSelectedIndex is called.
     */
    private int selectedIndex;

    /**
     * Constructor.
     * @param context A reference to the Context in which the view is running.
     * @param attrs The attribute set.
     */
    public HolsterTraceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * A callback that informs us that our UI items have been drawn to
     * the screen. We need to wait until this to recompute our positions.
     */
    @Override
    protected void onSizeReady() {
        // The rebuild is deferred to onDraw, where the width and height are known.
        needsRebuild = true;
        invalidate();
    }

    /**
     * Computes the positions of the trace points and the corresponding grid lines.
     */
    @Override
    public void computePositions() {
        if (traces.isEmpty()) {
            // No traces.
            return;
        }

        // Process the holster traces.
        holster.addShots(traces);
        // zoom fits the trace range into 80% of the height. For example, a height of 1000, a range
        // of 50 and a baseScale of 1 give 16 px per unit. A larger baseScale yields a larger zoom.
        float hRange = holster.getRange() / baseScale;

        float desiredHeight = height * .8f;
        float zoom = desiredHeight / hRange;
        this.zoom = zoom;
        holster.setHeight(height);
        holster.setWidth(width);
        holster.setYOffset(width / 2);
        float xOffset = offsetX;
        holster.setXOffset(xOffset);
        holster.setPadding(offsetY);
        holster.setScale(zoom);
        holster.drawCurves();
        invalidate();
    }

    /**
     * Draws the horizontal and vertical axis lines.
     * @param canvas A reference to the Canvas on which to draw.
     */
    public void drawAxes(Canvas canvas) {
        float hCenter = width / 2;
        // The horizontal axis follows the holster's last Y. The vertical axis follows the center
        // shifted by offsetX.
        float vCenter = holster.getLastY();

        if (ShooterSettings.getInstance().isLightTheme()) {
            paint.setColor(Color.parseColor("#aaaaaa"));
        }
        else  {
            paint.setColor(Color.parseColor("#666666"));
        }
        paint.setStrokeWidth(2f);
        canvas.drawLine(0, vCenter, width, vCenter, paint);
        canvas.drawLine(hCenter + offsetX, 0, hCenter + offsetX, height, paint);
    }

    /**
     * Resets the view.
     */
    public void reset() {
        offsetX = 0;
        offsetY = 0;
        scale = 1f;
        baseScale = 1f;
        // Setting this forces the next onDraw to recompute positions from the cleared holster.
        needsRebuild = true;
        holster.clear();
        invalidate();
    }

    /**
     * Draws the holster traces.
     * @param canvas A reference to the Canvas on which to draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Log.i("morgan", "drawing");
        // With no traces, only the axes are drawn. The text settings are applied to the shared
        // paint here as well.
        if (traces.size() == 0) {
            // Draw any extra axis lines.
            paint.setColor(ThemeColors.getGrayIfLightTheme());
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setTypeface(Typeface.SANS_SERIF);
            paint.setTextAlign(Paint.Align.CENTER);
            int desiredWidth = width / 20;
            paint.setTextSize(desiredWidth);
            drawAxes(canvas);
            return;
        }

        if (needsRebuild)  {
            // Recompute the positions of the points.
            computePositions();
            needsRebuild = false;
        }

        canvas.save();
        // The view scales around its center and then applies the drag. save and restore keep this
        // transform from leaking into later draws.
        canvas.scale(scale, scale, width/ 2, height / 2);
        canvas.translate(dragDx, dragDy);
        drawAxes(canvas);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(getResources().getColor(R.color.cellGray));
        ArrayList<HolsterCurve> curves = holster.getCurves();
        for (int i = 0; i < curves.size(); ++i)  {
            HolsterCurve curve = curves.get(i);
            // The selected curve is skipped in the gray pass and drawn afterwards so that it sits
            // on top.
            if (i == selectedIndex) {
                continue;
            }
            ArrayList<ColoredPath> paths = curve.getPaths();
            for (int j = 0; j < paths.size(); ++j) {
                ColoredPath path = paths.get(j);
                canvas.drawPath(path.getPath(), paint);
            }
        }

        // Draw the selected curve in color on top of the others.
        if (selectedIndex >= 0 && selectedIndex < curves.size()) {
            ArrayList<ColoredPath> selectedPaths = curves.get(selectedIndex).getPaths();
            // Paths are drawn in reverse order, so path 0 ends up on top.
            for (int j = selectedPaths.size() - 1; j >= 0; --j) {
                ColoredPath path = selectedPaths.get(j);
                paint.setColor(getResources().getColor(path.color));
                canvas.drawPath(path.getPath(), paint);
            }
        }
        canvas.restore();
    }

    /**
     * Selects a new shot to show on the holster.
     * @param val The new selected shot index.
     */
    public void setSelectedIndex(int val)  {
        Logger.logDebug(logTag, "selected_index: " + val);
        selectedIndex = val;
    }
}
