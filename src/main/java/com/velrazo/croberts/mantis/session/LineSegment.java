/*
 * Holds two endpoints and works out their Euclidean distance once, when built; for example (0,0)
 * to (3,4) gives a length of 5.
 */
package com.velrazo.croberts.mantis.session;

public class LineSegment {
    private Point2 start;
    private Point2 end;
    private double length;

    public LineSegment(Point2 start, Point2 end) {

        this.start =start;
        this.end = end;

        // With either endpoint null the constructor stops early, so length keeps its default of
        // 0.0.
        if(this.start== null || this.end==null) {
            return;
        }
        this.length = Math.sqrt(Math.pow((this.end.x - this.start.x), 2) + Math.pow((this.end.y - this.start.y), 2));
    }
    public double getLength() {
        return length;
    }
    public Point2 getMidpoint() {
        return new Point2((this.start.x + this.end.x) / 2.0f, (this.start.y + this.end.y) / 2.0f);
    }
}
