/*
 * Builds an Android Path one point at a time while keeping, in points, only the points a caller
 * asks to store, together with drawing flags read by whatever renders it.
 */
package com.velrazo.croberts.mantis.model.holster;

import android.graphics.Path;

import com.velrazo.croberts.mantis.session.Point2;

import java.util.ArrayList;

public class ColoredPath {
    private Path path = new Path();
    public int color;
    public boolean highlighted = false;
    public boolean outlined = false;
    public int strokeWidth = 1;
    // Set once the path has been drawn in the current pass
    public boolean drawn = false;
    public ArrayList<Point2> points = new ArrayList<>();

    public ColoredPath(int color) {
        this.color = color;
    }

    public void addPoint(Point2 point) {
        appendPoint(point, true);
    }

    public void appendPoint(Point2 point, boolean addToPoints) {
        // Whether to start with moveTo depends on stored points only, so points appended with
        // addToPoints false before the first stored one each start a new subpath.
        if (points.size() == 0) {
            path.moveTo(point.x, point.y);
        } else {
            path.lineTo(point.x, point.y);
        }

        if (addToPoints) {
            points.add(point);
        }
    }

    public Path getPath() {
        return path;
    }

    public ArrayList<Point2> getPoints() {
        return points;
    }
}
