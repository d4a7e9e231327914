/*
 * Draws a radial fault chart from a session's shots, with a wedge for each problemType whose
 * length grows with the summed score shortfall (100 minus score). Per-shot outline wedges are
 * stacked on top, then an inner disc showing up to ten dots for shots of problemType 1, then the
 * ring outlines. setSession supplies the shots, the handedness flag and the ring mode, and
 * onSizeChanged supplies the centre and padding that onDraw and the touch code use. A tap is
 * converted to an angle, and if its sector at release equals its sector at press, the matching
 * fault message goes to the listener.
 */
package com.velrazo.croberts.mantis.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.ShotFault;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ThemeColors;

import java.util.ArrayList;

public class SpiderView extends View {

    private String logTag = "SpiderView";
    
    /**
     * Expected to hold RecoilShot entries; onDraw reports any other Shot subclass through a toast
     * and an analytics event, then skips it.
     */
    private ArrayList<Shot> shots = new ArrayList<>();

    /**
     * Handedness flag passed into every angle-to-sector and fault-message mapping.
     */
    private boolean scoreInverted = true;
    float innerWidth, innerHeight, centerX, centerY;
    private int ringMode;
    /**
     * Replaced by w/30 in onSizeChanged.
     */
    private int padding = 40;


    public boolean highlightLast = false;
    /**
     * Sector recorded at ACTION_DOWN, or -1 once the gesture has left that sector or finished.
     */
    private double touchAngle;

    public OnChartTapListener listener;

    Paint paint;

    private int chartColor() {
        if (ShooterSettings.getInstance().isLightTheme()) {
            return Color.parseColor("#C0C0C0");
        } else {
            return Color.parseColor("#767171");
        }
    }

    public interface OnChartTapListener {
        void onChartTap(String faultType);
    }




    private double angleOf(MotionEvent event) {
        float mX = event.getX();
        float mY = event.getY();
        // Measures the angle counterclockwise from the +x axis with y turned to point up. For
        // example, a touch 10 px left of and above the centre gives atan(-1) = -45°, and adding
        // 180 gives 135°.
        double rads = Math.atan(-(mY - centerY)/(mX - centerX));
        // shift the atan result into the right quadrant
        if (-(mY - centerY) > 0 && (mX - centerX) < 0 ||
            -(mY - centerY) <=0 && (mX - centerX) < 0) {
            rads = rads + Math.PI;
        } else if (-(mY - centerY) < 0 && (mX - centerX) > 0) {
            rads = rads + 2 * Math.PI;
        }
        return Math.toDegrees(rads);
    }

    private int ringOf(MotionEvent event ) {
        return RecoilShot.angleToIndex(scoreInverted, (float) angleOf(event), ringMode);
    }

    private double sectorOf(MotionEvent event) {
        return RecoilShot.angleToDirection((float) angleOf(event), scoreInverted, ringMode);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            touchAngle = sectorOf(event);
        } else if(event.getAction() == MotionEvent.ACTION_MOVE){
            if(touchAngle != sectorOf(event)){
                touchAngle = -1;
                invalidate();
            }
        } else if(event.getAction() == MotionEvent.ACTION_UP){
            Logger.logDebug(logTag, "MotionEvent.ACTION_UP");
            if(touchAngle == sectorOf(event)){
                if (listener != null) {

                    // Reset before the callback so that a single tap reports at most once.
                    touchAngle = -1;
                    String rStr = ShotFault.faultMessage(ringOf(event), scoreInverted, ringMode);
                    if (listener != null) listener.onChartTap(rStr);
                }
            }
            touchAngle = -1;
        }
        return true;
    }

    public SpiderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // radiusOuter is the inner disc's edge, where wedges start. For example, a 300x300 view
        // gives padding 10, radius 140 and radiusOuter 70.
        float radius = Math.min(innerWidth, innerHeight) / 2;
        float radiusOuter = radius/2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(chartColor());
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setStrokeWidth(3f);

        if (shots == null) return;

        // One slot per problemType, so problemType must lie in 0..13; type 1 is counted separately
        // as dots.
        int[] a_faultCount = {0,0,0,0,0,0,0,0,0,0,0,0,0,0};


        for (Shot shot : shots ) {
            int f = shot.problemType;
            if (f == 1) continue;
            int c = a_faultCount[f];
            // Sums the shortfall from 100; for example, scores of 80 and 90 of the same type add
            // up to 30.
            c += 100 - shot.score;
            a_faultCount[f] = c;
        }

        int maxFaults = 0;
        for (int a = 0; a < 14; a++) {
            int c = a_faultCount[a];
            if (c > maxFaults) maxFaults = c;
        }
        // A floor of 100 keeps small totals short: a total of 30 with radius 140 reaches 70 +
        // 70*30/100 = 91.
        maxFaults = Math.max(100, maxFaults);


        // Only types 2 to 13 get filled wedges. Types 8, 9, 12 and 13 are 22.5° wide and the rest
        // 45°; in both cases the offset centres the wedge at indexToDirection minus 90°.
        for (int a = 2; a < 14; a++) {
            float currentRadius = radiusOuter + (radius - radiusOuter) * ((float)(a_faultCount[a]) /maxFaults);
            RectF rect = new RectF(centerX - currentRadius, centerY - currentRadius,
                    centerX + currentRadius, centerY + currentRadius);
            paint.setStyle(Paint.Style.FILL);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                paint.setColor(getResources().getColor(R.color.mantisRed, null));
            } else {
                paint.setColor(getResources().getColor(R.color.mantisRed));
            }

            if (a == 9 || a == 8 || a == 13 || a == 12) {
                canvas.drawArc(rect,
                        (float) (RecoilShot.indexToDirection(a) + -101.25),
                        22.5f, true, paint);
            } else {
                canvas.drawArc(rect,
                        (float) (RecoilShot.indexToDirection(a) + -112.5),
                        45f, true, paint);
            }
        }

        // Counts restart so each shot's outline can be stacked on the running total for its type.
        a_faultCount = new int[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0};

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        int scratches = 0;
        for (int a = 0; a < shots.size(); a++) {
        	RecoilShot rShot = null;
        	try {
            	rShot = (RecoilShot)shots.get(a);	

        	} catch (ClassCastException e) {
                Toast.makeText(getContext(), "Problem rendering Spider Chart" , Toast.LENGTH_LONG).show();
                Shot prbShot = shots.get(a);
                Bundle bundle = new Bundle();
                bundle.putString("class_name", prbShot.getClass().toString());
                bundle.putString("pistol_rifle_shot", RecoilShot.class.toString());
                bundle.putString("pistol_rifle_shot_cn", RecoilShot.class.getCanonicalName());
                bundle.putString("pistol_rifle_shot_sn", RecoilShot.class.getSimpleName());
				bundle.putString("pistol_rifle_shot_n", RecoilShot.class.getName());
                bundle.putInt("shot_id", prbShot.shotId);
                bundle.putInt("shots_size", shots.size());
                
                	
                Analytics.logEvent("CLASS_EXCEPTION_CAUGHT", bundle);
                
                continue;
        	}
            int f = rShot.problemType;
            if (f == 1) {
                scratches++;
                continue;
            }
            int c = a_faultCount[f];

            // The radius uses the running total including this shot, before that total is stored
            // below.
            float currentRadius = radiusOuter + (radius - radiusOuter) * ((c + 100 - rShot.score)/maxFaults);
            RectF rect = new RectF(centerX - currentRadius, centerY - currentRadius,
                                    centerX + currentRadius, centerY + currentRadius);

            c = a_faultCount[rShot.problemType];
            c += 100 - rShot.score;
            a_faultCount[rShot.problemType] = c;

            // Only the last shot's outline turns black, and only when highlightLast is set.
            if (a == shots.size() - 1 && highlightLast) {
                paint.setColor(Color.BLACK);
            }

            if (rShot.problemType == 9 || rShot.problemType == 8 || rShot.problemType == 13 || rShot.problemType == 12) {
                canvas.drawArc(rect,
                    (float) (RecoilShot.indexToDirection(rShot.problemType) + -101.25),
                    22.5f, true, paint);
            } else {
                canvas.drawArc(rect,
                    (float) (RecoilShot.indexToDirection(rShot.problemType) + -112.5),
                    45f, true, paint);
            }            
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ThemeColors.getGrayOrDefaultColor());
        // Covers the inner ends of the wedges so that they start at radiusOuter.
        canvas.drawCircle(centerX, centerY, radiusOuter, paint);
        paint.setStrokeWidth(4f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ThemeColors.getGrayIfLightTheme());
        // Dots are capped at 10 and sit 0.8 of radiusOuter below the centre, mirrored left and
        // right.
        scratches = Math.min(scratches, 10);
        boolean odd = (scratches % 2) == 1;

        // scratch markers are laid out symmetrically along the bottom of the inner circle
        float radiusBack = (float)(radiusOuter * .8);
        float circleRadius = (float)(radiusOuter * .07);
        if (odd) {
            for (int zxc = 0; zxc < scratches; zxc += 2) {
                if (zxc == 0) {
                    canvas.drawCircle(centerX, centerY + radiusBack, circleRadius, paint);
                } else {
                    // Gives an arc length of 1.25*circleRadius*zxc from the bottom, so
                    // neighbouring dot centres are 2.5 radii apart.
                    float vtr = (float) ((2.5 * circleRadius * zxc)/2.0/radiusBack);
                    float vTransX = (float) (radiusBack * Math.sin(vtr));
                    float vTransY = (float) (radiusBack * Math.cos(vtr));
                    canvas.drawCircle(centerX + vTransX, centerY + vTransY, circleRadius, paint);
                    canvas.drawCircle(centerX - vTransX, centerY + vTransY, circleRadius, paint);
                }
            }
        } else {
            for (int zxc = 2; zxc <= scratches; zxc += 2) {
                // For even counts the pairs are shifted by half a step, so the first pair sits
                // 1.25 radii either side of the bottom.
                float vtr = (float) ((2.5 * circleRadius * zxc)/2.0/radiusBack -
                        (1.25 * circleRadius)/radiusBack);
                float vTransX = (float) (radiusBack * Math.sin(vtr));
                float vTransY = (float) (radiusBack * Math.cos(vtr));
                canvas.drawCircle(centerX + vTransX, centerY + vTransY, circleRadius, paint);
                canvas.drawCircle(centerX - vTransX, centerY + vTransY, circleRadius, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ThemeColors.getGrayIfLightTheme());
        // Outline stroke is one sixtieth of the smaller inner side.
        float strokeSize = Math.min(innerWidth, innerHeight)/60f;


        paint.setStrokeWidth(strokeSize);
        canvas.drawCircle(centerX, centerY, radius, paint);
        canvas.drawCircle(centerX, centerY, radiusOuter, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // w / 2 is integer division, so an odd width of 301 gives a centre of 150.
        centerX = w / 2;
        centerY = h / 2;
        padding = w/30;
        innerWidth = w - 2 * padding;
        innerHeight = h - 2 * padding;
    }

    /**
     * A null session falls back to an empty list and the shooter's settings. The view is not
     * invalidated here, so the caller must trigger a redraw.
     */
    public void setSession(Session session) {
        if (session == null) {
            shots = new ArrayList<>();
            scoreInverted = ShooterSettings.getInstance().isRightHanded();
            ringMode = ShooterSettings.getInstance().getGunType();

        } else {
            shots = session.getShots();
            scoreInverted = session.rightHanded;
            ringMode = session.gunType;
        }

    }
}
