/*
 * Collects points into an Android Path for drawing a connected line in one colour resource. The
 * first point starts the path with moveTo, each later point extends it with lineTo, and every
 * point is also kept in a list.
 */
package com.velrazo.croberts.mantis.session.trajectory;

import android.graphics.Path;

import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.shotgun.R;

import java.util.ArrayList;

public class TrajectoryPath {

    private int color;

    private ArrayList<Point2> points = new ArrayList<>();
    private boolean first = true;

    private Path path = new Path();

    public TrajectoryPath(int color) {
        // A colour of 0 falls back to the gray resource.
        if (color == 0) {
            this.color = R.color.gray; // default
        } else {
            this.color = color;
        }
    }

    public void addPoint(Point2 point) {
        // Only the first point moves the pen; the rest draw segments from the previous point.
        if (first) {
            first = false;
            path.moveTo(point.x, point.y);
        } else {
            path.lineTo(point.x, point.y);
        }
        points.add(point);
    }

    public int getColor() {
        return color;
    }

    public Path getPath() {
        return path;
    }
}
