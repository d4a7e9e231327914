/*
 * Holds the geometry of one trace and, through the abstract getTraceCount and getTrace, of a set
 * of traces. computeZero derives a trace's zero offset from its bounding box and a stack point.
 * assembleAggregate then merges the shifted boxes of every trace that has such an offset, so
 * computeZero must run on each trace first.
 */
package com.velrazo.croberts.mantis.trace;

import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.model.shotgun.BoundingBox;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public abstract class BaseTrace {
    public float offsetX;
    public float offsetY;

    public float spanX;
    public float spanY;

    public float driftX = 0;
    public float driftY = 0;

    public BoundingBox baseBox = new BoundingBox();
    public ArrayList<ColoredPath> targets = new ArrayList<>();
    public ArrayList<BoundingBox> boxes = new ArrayList<>();

    public Float maxZeroX = null;
    public Float maxZeroY = null;

    public BoundingBox aggregateBox = new BoundingBox();

    public Point2 zeroOffset = null;

    // builds the bounding box of all traces, accounting for their zero offsets
    public void assembleAggregate(){
        Logger.logDebug("BaseTrace", "assemble aggregate " + getTraceCount());

        // Cleared before the loop, so each call reflects only the current traces.
        maxZeroX = null;
        maxZeroY = null;
        aggregateBox = new BoundingBox();

        for(int i=0; i < this.getTraceCount(); i++){
            Logger.logDebug("BaseTrace", "trace: " + i);

            BaseTrace recent = this.getTrace(i);
            if ( recent.baseBox.isEmpty() ){
                Logger.logDebug("BaseTrace", "trace.base_box.isEmpty()");

            }else{
                BoundingBox normalCopy = recent.baseBox.normalizedCopy();

                Point2 zero = recent.zeroOffset;
                // x is added and y subtracted. Example: zero (3, 2) moves a normalized box
                // spanning x 0..10, y 0..5 to x 3..13, y -2..3. Traces with an empty box or no
                // zero offset add nothing.
                if( zero != null){
                    Logger.logDebug("BaseTrace", "zero != null " + zero.toString());
                    normalCopy.minX += zero.x;
                    normalCopy.maxX += zero.x;
                    normalCopy.minY -= zero.y;
                    normalCopy.maxY -= zero.y;

                    aggregateBox.addX(normalCopy.minX);
                    aggregateBox.addX(normalCopy.maxX);
                    aggregateBox.addY(normalCopy.minY);
                    aggregateBox.addY(normalCopy.maxY);

                    // Keeps the offset with the largest magnitude, sign included: zero x values of
                    // -4 and 3 leave -4.
                    if(maxZeroX == null || Math.abs(zero.x) > Math.abs(maxZeroX)){
                        maxZeroX = zero.x;
                    }
                    if(maxZeroY == null || Math.abs(zero.y) > Math.abs(maxZeroY)){
                        maxZeroY = zero.y;
                    }
                }else{
                    Logger.logDebug("BaseTrace", "zero == null");
                }
            }
        }

        Logger.logDebug("BaseTrace", "assemble aggregate " + getTraceCount() + " DONE " + aggregateBox.getWidth() + " x " + aggregateBox.getHeight());
    }

    public abstract int getTraceCount();

    public abstract BaseTrace getTrace(int index);

    /**
     * Drift, boxes, zeroOffset and the aggregate data are left unchanged.
     */
    public void reset(){
        this.offsetX = 0f;
        this.offsetY = 0f;

        this.spanX = 0f;
        this.spanY = 0f;

        this.targets = new ArrayList<ColoredPath>();
        this.baseBox = new BoundingBox();
    }

    public abstract Point2 getStackPoint();

    /**
     * Sets zeroOffset to the box's minX and maxY measured from the stack point. Example: minX 12,
     * maxY 40 and stack point (2, 30) give (10, 10). With no stack point or an empty box, the
     * previous offset stays.
     */
    public void computeZero(){
        Point2 stackPoint = getStackPoint();
        if( stackPoint == null){
            Logger.logDebug("BaseTrace", "Stack point is null");
            return;
        }

        if(baseBox.isEmpty()){
            Logger.logDebug("BaseTrace", "trace is empty");
            return;
        }

        float zeroX = baseBox.minX - stackPoint.x;
        float zeroY = baseBox.maxY - stackPoint.y;
        zeroOffset = new Point2(zeroX, zeroY);
    }
}
