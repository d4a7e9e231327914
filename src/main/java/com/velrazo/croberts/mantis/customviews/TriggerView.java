/*
 * Draws a chart with one column per shot. The upper part holds a score line with points and a
 * dashed average. Around a lower zero line, a bar above shows triggerPull and a bar below shows
 * triggerHold. onMeasure sets the column width and makes the view wider as shots are added, so
 * addShot and clearShots request a layout as well as a redraw. A press highlights the column under
 * the finger, and the release reports its index to the listener.
 */
package com.velrazo.croberts.mantis.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ThemeColors;

import java.util.ArrayList;

public class TriggerView extends View {

    public ArrayList<Shot> shots = new ArrayList<>();
    Paint linePaint;
    float halfHeight, height;
    Paint highlightPaint;
    private float columnWidth;
    private int lineColor = Color.WHITE;

    /**
     * -1 means no column is selected; onTouchEvent sets it and onDraw highlights it.
     */
    private int selectedIndex = -1;

    public TriggerSelectListener listener;

    public TriggerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        highlightPaint = new Paint();

        lineColor = ThemeColors.getGrayIfLightTheme();

        highlightPaint.setColor(lineColor);
        highlightPaint.setStyle(Paint.Style.FILL);
    }

    public void addShot(Shot shot) {
        shots.add(shot);
        requestLayout();
        invalidate();
    }

    public void clearShots() {
        // The selection is dropped along with the old list, since its index may no longer exist.
        shots = new ArrayList<>();
        selectedIndex = -1;
        requestLayout();
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With a height of 480: origin.y is 30, halfHeight 240 and height/15 is 32, so
        // drawableHeight is 178.
        Point2 origin = new Point2(0, height / 16);
        float drawableHeight = halfHeight - height / 15 - origin.y;

        if (shots == null) return;

        //Lowest score, at most 75
        float maxScore = 75;
        float minScore = 0;
        float totalScore = 0;
        for (Shot shot : shots) {
            if (shot.score < maxScore) maxScore = shot.score;
            totalScore += shot.score;
        }
        float averageScore = totalScore / shots.size();

        // The lowest score is floored to a multiple of ten and the top is fixed at 100. A lowest
        // score of 63 gives minScore 60 and scoreRange 40; if every score is above 75, minScore is
        // 70.
        minScore = 10 * ((int)(maxScore / 10.0));
        maxScore = 100;

        final float scoreRange = maxScore - minScore;

        // With the numbers above, the zero line lies at 480 - 89 - 30 = 361, and each bar can
        // reach 89 up or down.
        final float zeroline = height - drawableHeight / 2  - origin.y;



        if (shots == null) return;

        // The average line and the connecting path need two or more shots; a single shot is drawn
        // only as a point and bars.
        if (shots.size() > 1) {
            //Draw the average line
            float averageY = valueToY(averageScore - minScore, scoreRange, drawableHeight, origin.y);

            Paint dashPaint = new Paint();
            dashPaint.setColor(lineColor);
            dashPaint.setStyle(Paint.Style.STROKE);
            DashPathEffect dashPathEffect = new DashPathEffect(new float[]{20, 20}, 0);

            dashPaint.setPathEffect(dashPathEffect);
            dashPaint.setStrokeWidth(4);
            canvas.drawLine(origin.x, averageY, origin.x + shots.size() * columnWidth + columnWidth / 2, averageY, dashPaint);


            //Draw the line
            Path holsterPath = new Path();

            float scnd_y = valueToY(shots.get(0).score - minScore, scoreRange, drawableHeight, origin.y);
            holsterPath.moveTo(origin.x + columnWidth, scnd_y);
            for (int i = 1; i < shots.size(); i++) {
                float shot_y = valueToY(shots.get(i).score - minScore, scoreRange, drawableHeight, origin.y);
                holsterPath.lineTo(origin.x + columnWidth * (i + 1), shot_y);
            }

            linePaint.setStrokeWidth(3);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(lineColor);
            canvas.drawPath(holsterPath, linePaint);
        }

        //Draw the points
        for (int i = 0; i < shots.size(); i++) {
            float shot_y = valueToY(shots.get(i).score - minScore, scoreRange, drawableHeight, origin.y);
            float shot_x = origin.x + columnWidth * (i + 1);


            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(Color.RED);
            canvas.drawCircle(shot_x, shot_y, 10, linePaint);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(lineColor);
            linePaint.setStrokeWidth(5);
            canvas.drawCircle(shot_x, shot_y, 10, linePaint);
        }

        int triggerColor = getResources().getColor(R.color.trigger_move);
        int holdColor = getResources().getColor(R.color.hold_move);
        for (int i = 0; i < shots.size(); i++) {
            Shot shot = shots.get(i);



            // Values are clamped to maxThreshold before scaling. A triggerPull of 0.75 fills about
            // half of the 89-pixel reach, and anything above the threshold fills all of it.
            float maxThreshold = 1.5000001f;
            float triggerBarLength = Math.min(shot.triggerPull, maxThreshold) / maxThreshold * drawableHeight / 2;
            linePaint.setColor(triggerColor);
            linePaint.setStyle(Paint.Style.FILL);
            // Each bar runs from half a column before to half a column after its point at
            // columnWidth * (i + 1), so it is centred on the point.
            canvas.drawRect((i + 0.5f) * columnWidth, zeroline - triggerBarLength, (i + 1.5f) * columnWidth, zeroline, linePaint);
            linePaint.setColor(lineColor);
            linePaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect((i + 0.5f) * columnWidth, zeroline - triggerBarLength, (i + 1.5f) * columnWidth, zeroline, linePaint);
            float holdBarLength = Math.min(shot.triggerHold, maxThreshold) / maxThreshold * drawableHeight / 2;
            linePaint.setColor(holdColor);
            linePaint.setStyle(Paint.Style.FILL);
            canvas.drawRect((i + 0.5f) * columnWidth, zeroline + holdBarLength, (i + 1.5f) * columnWidth, zeroline, linePaint);
            linePaint.setColor(lineColor);
            linePaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect((i + 0.5f) * columnWidth, zeroline + holdBarLength, (i + 1.5f) * columnWidth, zeroline, linePaint);
        }


        // The zero line is drawn with linePaint as the last bar outline left it: stroke style in
        // lineColor.
        canvas.drawLine(0, zeroline, shots.size() * columnWidth, zeroline, linePaint);

        //Draw highlight
        if (selectedIndex >= 0) {
            highlightPaint.setShader(new LinearGradient(0, 0, 0, height / 2,
                    Color.parseColor("#00FFFFFF"), Color.parseColor("#66FFFFFF"),
                    Shader.TileMode.MIRROR));
            canvas.drawRect((selectedIndex + 0.5f) * columnWidth, 0, (selectedIndex + 1.5f) * columnWidth, height, highlightPaint);
        }




    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a width of 800, columnWidth is 100 after integer division. Five shots then give a
        // measured width of 700, which is room for the shots plus two extra columns.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = widthSize / 2;
        halfHeight = heightSize / 2;
        height = heightSize;
        columnWidth = widthSize / 8;

        int trueWidth = (int)columnWidth * (shots.size() + 2);
        setMeasuredDimension(trueWidth, heightSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Maps a value within scale onto length, with larger values higher. With length 178, scale 40
     * and offset 30, a score of 80 (value 20) gives y 119, 100 gives 30 and 60 gives 208.
     */
    private float valueToY(float value, float scale, float length, float offset) {
        return length - (value / scale) * length + offset;
    }

    public interface TriggerSelectListener {
        void onTriggerSelected(int shotIndex);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        if (action == MotionEvent.ACTION_DOWN) {
            // The cast truncates toward zero. With columnWidth 100, an x of 250 gives column 2,
            // whose bar spans 250 to 350, and any x under 150 gives 0.
            selectedIndex = (int)((x / columnWidth) - 0.5);
            // A press beyond the last shot clears the selection and returns without a redraw.
            if (selectedIndex >= shots.size()) {
                selectedIndex = -1;
                selectedIndex = -1;
                return true;
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            selectedIndex = -1;
            //Deselect all
        } else if (action == MotionEvent.ACTION_UP) {
            // The listener must be set before touches arrive, and it receives -1 when the press
            // landed beyond the last shot.
            listener.onTriggerSelected(selectedIndex);
            selectedIndex = -1;
        }
        invalidate();
        return true;
    }

}
