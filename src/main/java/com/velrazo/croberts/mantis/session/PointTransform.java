/*
 * Scales points between a target's endpoint size and a view size using separate x and y ratios.
 * The static helpers build a throwaway transform whose source is the target's endpoint width and
 * height and whose target is the view size. They then scale toward the view (`transformFor`) or
 * back to target space (`normalizeFor`).
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.util.Logger;

/**
 * Translates a point between source coordinate space and target coordinate space.
 */
public class PointTransform {

    public float sourceHeight = 0;
    public float sourceWidth = 0;
    public float targetHeight = 0;
    public float targetWidth = 0;


    /**
     * Calculates the location in view coordinates for a given target coordinate location.
     */
    public static Point2 transformFor(Point2 targetPoint, float viewWidth, float viewHeight, Target orientation) {
        PointTransform transform = new PointTransform();
        transform.sourceWidth = orientation.endPoint.width;
        transform.sourceHeight = orientation.endPoint.height;
        transform.targetWidth = viewWidth;
        transform.targetHeight = viewHeight;
        return transform.scaleToTarget(targetPoint);
    }

    /**
     * Calculates the location in target coordinates for a given view coordinate location.
     */
    public static Point2 normalizeFor(Point2 viewPoint, float viewWidth, float viewHeight, Target targetOrientation) {
        Logger.logDebug("NormalizePoint", "normalizePoint");
        PointTransform transform = new PointTransform();
        transform.sourceWidth = targetOrientation.endPoint.width;
        transform.sourceHeight = targetOrientation.endPoint.height;
        transform.targetWidth = viewWidth;
        transform.targetHeight = viewHeight;
        return transform.scaleToSource(viewPoint);
    }


    public Point2 scaleToTarget(Point2 point) {
        // A zero source side returns the same point object unscaled. For example, source 100x200
        // and view 400x400 map (10, 20) to (10*400/100, 20*400/200) = (40, 40).
        if (sourceWidth == 0 || sourceHeight == 0) { return point; }
        return new Point2(point.x * targetWidth / sourceWidth,
                point.y * targetHeight / sourceHeight);
    }

    public Point2 scaleToSource(Point2 point) {
        if (sourceWidth == 0 || sourceHeight == 0) { return point; }
        // Inverse of `scaleToTarget`: with the same sizes, (40, 40) maps back to (10, 20).
        return new Point2(point.x * sourceWidth / targetWidth,
                point.y * sourceHeight / targetHeight);
    }

}
