/*
 * Draws a narrow axis strip. The upper half labels scores from 100 down to the lowest score seen,
 * rounded down to tens, or to 70 if no score is below 75. The lower half labels 0.5, 1.0 and 1.5
 * symmetrically about a centre line. Shots accumulate through addShot, and minValue only falls
 * until reset restores 75. onMeasure stores the sizes and text size that onDraw relies on.
 */
package com.velrazo.croberts.mantis.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.util.ThemeColors;

import java.util.ArrayList;
import java.util.Locale;

public class TriggerAxisView extends View {

	/**
	 * Paint declarations
	 */
	Paint paint;

	/**
	 * Drawing variables
	 */
	int width, height;

	int halfHeight;

	public ArrayList<Shot> shots = new ArrayList<>();

	private int minValue = 75;

	@SuppressWarnings("unchecked")
	public TriggerAxisView(Context their, AttributeSet attrs) {
		super(their, attrs);
		initPaint();
	}

	/*
	 * Set default values for paint views
	 */
	private void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(6);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(ThemeColors.getGrayIfLightTheme());
	}

	public void addShot(Shot shot) {
		this.shots.add(shot);
		// The scale changes only when a new score is below the current minimum, so only then is a
		// redraw requested. onDraw itself lowers minValue.
		if (shot.score < minValue)
			this.invalidate();
	}

	public void reset() {
		shots = new ArrayList<Shot>();
		minValue = 75;
		this.invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Point origin = new Point(width, height / 16);

		// The score axis runs from height/16 down to height/15 above the middle.
		int axis = halfHeight - (height / 15);
		float axisHeight = axis - origin.y;
		// Vertical centre of the lower axis, which spans axisHeight above the bottom margin.
		float axisX = height - origin.y - axisHeight / 2.0f;

		// Draw y axis
		canvas.drawLine(width - paint.getStrokeWidth(), origin.y, width
				- paint.getStrokeWidth(), halfHeight - (height / 15), paint);

		if (shots != null) {
			for (Shot shot : shots) {

				if (shot.score < minValue)
					minValue = (int) shot.score;

			}
		}

		// For example, a lowest score of 63 gives base 60 and labels 100 to 60 every 10. A lowest
		// score of 35 gives base 30 with step 20, so the labels are 100, 80, 60 and 40.
		int scoreBase = (minValue / 10) * 10;

		int scoreHeight = 100 - scoreBase;

		int tickInterval = scoreBase > 40 ? 10 : 20;
		paint.setStyle(Paint.Style.FILL);
		int value = 100;
		while (value >= scoreBase) {
			// Maps value 0 to the bottom of the axis and scoreHeight to its top, so 100 sits at
			// origin.y.
			float offset = scaleToY(value - scoreBase, (float) scoreHeight,
					axisHeight, origin.y);
			canvas.drawText("" + value, width - width * .5f, offset + height
					/ 80, paint);
			value -= tickInterval;
		}

		// Draw lower axis
		canvas.drawLine(width - paint.getStrokeWidth(), height - origin.y, width
				- paint.getStrokeWidth(), height - origin.y - axisHeight, paint);
		int xScale = 1;
		// Runs for xScale 1, 2 and 3. The offset for 3 is half of axisHeight, so the 1.5 labels
		// sit at both ends of the lower axis.
		while (xScale <= 3.0000002f) {
			float offset = (0.5f * xScale / 1.5000001f) * axisHeight / 2.0f;

			canvas.drawText(String.format(Locale.US, "%.01f", (0.5f * xScale))
					+ "", width - width * .5f, axisX + offset + height / 80,
					paint);
			canvas.drawText(String.format(Locale.US, "%.01f", (0.5f * xScale))
					+ "", width - width * .5f, axisX - offset + height / 80,
					paint);
			xScale++;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		halfHeight = parentHeight / 2;
		this.width = parentWidth;
		this.height = parentHeight;
		// Label size follows the strip width.
		paint.setTextSize(parentWidth / 4);
		this.setMeasuredDimension(parentWidth, parentHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private float scaleToY(float xValue, float xScale, float yScale, float yOffset) {
		// Linear map with zero at yOffset + yScale and xScale at yOffset.
		return yScale - (xValue / xScale) * yScale + yOffset;
	}

}
