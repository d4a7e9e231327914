/*
 * Draws a two-entry legend: the trigger-movement colour swatch and label sit above the vertical
 * centre, and the hold-movement ones sit below it. onMeasure stores the width and height that
 * onDraw uses for positions and text size.
 */
package com.velrazo.croberts.mantis.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ThemeColors;

import java.util.ArrayList;

public class TriggerLegendView extends View {

	/**
	 * Paint declarations
	 */
	Paint paint;

	/**
	 * Drawing variables
	 */
	int width, height, halfHeight;

	@SuppressWarnings("unchecked")
	public TriggerLegendView(Context their, AttributeSet attrs) {
		super(their, attrs);
		new ArrayList<>();
		initPaint();
	}

	/*
	 * Set default values for paint views
	 */
	private void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(2);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setTextAlign(Paint.Align.LEFT);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Text scales with width, and the legend starts at width - width/2.2.
		paint.setTextSize(width / 33);
		float xt = width / 2.2f;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(R.color.trigger_move));
		// Each swatch is a 40 px square, with the trigger swatch 30 px above centre and the hold
		// swatch 30 px below.
		canvas.drawRect(width - xt, halfHeight - 30, width - xt + 40,
				halfHeight - 30 + 40, paint);

		paint.setColor(getResources().getColor(R.color.hold_move));
		canvas.drawRect(width - xt, halfHeight + 30, width - xt + 40,
				halfHeight + 30 + 40, paint);
		paint.setColor(ThemeColors.getGrayIfLightTheme());
		// Label baselines line up with the swatch bottoms, 80 px from the swatch's left edge.
		canvas.drawText(
				getContext().getString(R.string.trigger_press_movement), width
						- xt + 80, halfHeight - 30 + 40, paint);
		canvas.drawText(getContext().getString(R.string.hold_movement),
				width - xt + 80, halfHeight + 30 + 40, paint);

		// The outlines reuse the theme gray set for the text, so each swatch is filled first and
		// then framed.
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(width - xt, halfHeight - 30, width - xt + 40,
				halfHeight - 30 + 40, paint);

		canvas.drawRect(width - xt, halfHeight + 30, width - xt + 40,
				halfHeight + 30 + 40, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		int halfWidth = parentWidth / 2;
		halfHeight = parentHeight / 2;
		this.width = parentWidth;
		this.height = parentHeight;
		this.setMeasuredDimension(parentWidth, parentHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
