package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ThemeColors;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

/**
 * One bar per recoil shot ("beat"), left to right in list order, each in a slot of BEAT_WIDTH dp
 * so the bars line up with the shot-number list under them. The bar height shows the metric
 * chosen by mode: 1 recovery time, 2 muzzle rise, 3 recoil width, 4 recoil angle, scaled so the
 * largest value fills the height. Tapping a bar reports its index.
 */
public class HeartbeatView extends View {

    public interface OnBeatSelectedListener {
        void onBeatSelected(int index);
    }

    private static final float BEAT_WIDTH = 48f;

    public ArrayList<RecoilShot> beats = new ArrayList<>();
    public int mode = 1;
    public OnBeatSelectedListener listener;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HeartbeatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * May be called from any thread; the new width and the bars are applied on the UI thread.
     */
    public void refresh() {
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
                invalidate();
            }
        });
    }

    private float valueOf(RecoilShot beat) {
        switch (mode) {
            case 1:
                return beat.recoveryTime;
            case 2:
                return beat.muzzleRise;
            case 3:
                return beat.recoilWidth;
            case 4:
                return beat.recoilAngle;
            default:
                return 0f;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ArrayList<RecoilShot> list = beats;
        int count = list == null ? 0 : list.size();
        int desiredWidth = getPaddingLeft() + getPaddingRight() + count * Utilities.dpToPxInt(BEAT_WIDTH);
        desiredWidth = Math.max(desiredWidth, getSuggestedMinimumWidth());
        int desiredHeight = Math.max(Utilities.dpToPxInt(60f), getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ArrayList<RecoilShot> list = beats;
        if (list == null || list.isEmpty()) return;

        float slot = Utilities.dpToPx(BEAT_WIDTH);
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();

        // Angles can be negative, so bars are scaled by magnitude.
        float max = 0f;
        for (RecoilShot beat : list) {
            max = Math.max(max, Math.abs(valueOf(beat)));
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utilities.dpToPx(1f));
        paint.setColor(ThemeColors.getGrayIfLightTheme());
        canvas.drawLine(getPaddingLeft(), bottom, getPaddingLeft() + list.size() * slot, bottom, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.mantisRed));
        float barHalfWidth = slot / 4f;
        for (int i = 0; i < list.size(); i++) {
            float value = Math.abs(valueOf(list.get(i)));
            float barHeight = max > 0 ? (bottom - top) * value / max : 0f;
            float center = getPaddingLeft() + i * slot + slot / 2f;
            canvas.drawRect(center - barHalfWidth, bottom - barHeight, center + barHalfWidth, bottom, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                int index = (int) ((event.getX() - getPaddingLeft()) / Utilities.dpToPx(BEAT_WIDTH));
                ArrayList<RecoilShot> list = beats;
                if (listener != null && list != null && event.getX() >= getPaddingLeft() && index < list.size()) {
                    listener.onBeatSelected(index);
                }
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
