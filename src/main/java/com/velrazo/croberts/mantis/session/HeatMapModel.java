/*
 * Builds a heat map and scores from the yaw and pitch trace of one Shot. load resets the model and
 * adds each point to history, baseGrid and the running sums. After the caller sets the origin,
 * scale and offset fields, rebuildGrid maps history into samples and xGrid, and groupCellsByHeat
 * bins those samples into five heat levels. updateScores walks history with the drill time from
 * DrillController.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.model.shotgun.BoundingBox;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;
import java.util.Hashtable;

public class HeatMapModel {

    private String logTag = "HeatMap";
    /**
     * Only reset() clears this, so it keeps the highest count seen across groupCellsByHeat calls.
     */
    private int maxCount = 0;
    public double score2 = 0.0;
    public double boxSize = 0.0;

    /**
     * Both lists take new points at index 0, so the newest point comes first.
     */
    public ArrayList<Point2> samples = new ArrayList<>();
    public ArrayList<Point2> history = new ArrayList<>();
    public BoundingBox xGrid = new BoundingBox();
    public BoundingBox baseGrid = new BoundingBox();
    public float originX = 0, originY = 0, offsetX = 0, offsetY = 0, scaleX = 1, scaleY = 1;
    public float averageCount;

    public float sumX = 0;
    public float sumY = 0;

    public Shot data = null;

    public HeatMapModel() {
        new Hashtable<>();
    }

    public void addPoint(Point2 p) {
        history.add(0, p);
        baseGrid.addPoint(p);
        sumX += p.x;
        sumY += p.y;
    }

    public void addSample(Point2 p) {
        samples.add(0, p);
        xGrid.addPoint(p);
    }

    public void updateBoxSize() {
        float largestSide = Math.max(baseGrid.getWidth(), baseGrid.getHeight());
        // The largest side is reduced by a fixed amount, floored at 0, then multiplied by 60; a
        // side of 0.1 gives 0.0797 and a boxSize of about 4.78.
        float boxSideMOA = largestSide-0.020285234f;
        if(boxSideMOA<0) boxSideMOA=0;
        boxSize=(boxSideMOA/(1f/60f));
        Logger.logDebug(logTag, "Max box size: "+boxSideMOA+" MOA: "+boxSize);
    }

    /**
     * Of the three scores, only the second is stored (in score2); the first and third are only
     * logged.
     */
    public void updateScores() {
        double distanceBetweenPointsAccumulator = 0;
        double distanceSoFarAccumulator = 0;
        Point2 previousPoint = null;
        Point2 lastPoint = null;
        // Because points are inserted at the front, the last element is the first point that load
        // added.
        if(history.size()>0) lastPoint = history.get(history.size()-1);
        // Empty history makes this 0/0, but then the loop never runs and the center goes unused.
        Point2 center = new Point2(sumX/(float)history.size(),sumY/(float)history.size());
        double stdevAccumulator = 0;
        for(int p=0;p<history.size();p++){
            Point2 point = history.get(p);

            // Score2: distance between points
            if(previousPoint!=null) {
                // Sums consecutive gaps, giving the length of the traced path.
                double dist = Utilities.distance(previousPoint, point);
                distanceSoFarAccumulator+=dist;
            }
            previousPoint = point;

            // Score1: distance to last point
            double dist2 = Utilities.distance(lastPoint, point);
            // Adds each point's distance from that first point; the first point itself adds 0.
            distanceBetweenPointsAccumulator+=dist2;

            // Score3: distance to center
            stdevAccumulator+=Utilities.distance(point, center);

        }

        // Score1: distance to last point
        computeScore1(distanceBetweenPointsAccumulator);

        // Score2: distance between points
        computeScore2(distanceSoFarAccumulator);

        // Score3: distance to center
        computeScore3(stdevAccumulator);

        updateBoxSize();

    }

    /**
     * Scores 100 minus the excess over time*1.6195, taken as a percent of time*425 and clamped to
     * 0..100; at time 10, a path of 441.195 exceeds 16.195 by 425, which is 10% of 4250, giving
     * 90.
     */
    public void computeScore1(double pathLength){
        float perfectDistance = DrillController.getInstance().time*1.6195f;
        float worstDistance = DrillController.getInstance().time*425f;
        Logger.logDebug(logTag, "my distance: "+pathLength+" over "+DrillController.getInstance().time);
        double myDistance = pathLength-perfectDistance;
        double range = worstDistance;
        double num = (myDistance/range)*100d;
        double myScore = 100d-num;
        if(myScore>100d) myScore = 100d;
        if(myScore<0) myScore = 0;
        Logger.logDebug(logTag, "my score1: "+myScore);
    }

    public void computeScore2(double distance){
        float perfectDistance = DrillController.getInstance().time*.176f;
        float worstDistance = DrillController.getInstance().time*9f;
        Logger.logDebug(logTag, "my distance: "+distance+" over "+DrillController.getInstance().time);
        double myDistance = distance-perfectDistance;
        double range = worstDistance;
        // At time 10, a distance of 10.76 exceeds 1.76 by 9, which is 10% of 90, giving 90;
        // anything at or below 1.76 is capped at 100.
        double num = (myDistance/range)*100d;
        double myScore = 100d-num;
        if(myScore>100d) myScore = 100d;
        if(myScore<0) myScore = 0;
        score2 = myScore;
        Logger.logDebug(logTag, "my score2: "+myScore);
    }

    public void computeScore3(double stdevAccumulator){
        float perfectDistance = DrillController.getInstance().time*1.6195f;
        float worstDistance = DrillController.getInstance().time*425f;
        Logger.logDebug(logTag, "my distance: "+stdevAccumulator+" over "+DrillController.getInstance().time);
        double myDistance = stdevAccumulator-perfectDistance;
        double range = worstDistance;
        double num = (myDistance/range)*100d;
        double myScore = 100d-num;
        if(myScore>100d) myScore = 100d;
        if(myScore<0) myScore = 0;
        Logger.logDebug(logTag, "my score3: "+myScore);
    }

    /**
     * Clears points, sums and transform, but leaves score2 and boxSize from the previous shot.
     */
    public void reset() {
        data = null;
        originX = 0;
        originY = 0;
        offsetX = 0;
        offsetY = 0;
        scaleX = 1;
        scaleY = 1;
        maxCount = 0;
        averageCount = 0;
        sumX = 0;
        sumY = 0;

        // Holds sample map
        samples = new ArrayList<>();
        history = new ArrayList<>();

        // Holds grid data
        xGrid = new BoundingBox();
        baseGrid = new BoundingBox();

        // Holds cell data
        Hashtable cells = new Hashtable();
    }

    public ArrayList<ArrayList<HeatCell>> groupCellsByHeat(int numCellsX, int numCellsY, float pixelsPerMOA) {

        ArrayList<ArrayList<HeatCell>> grid = new ArrayList<>();
        // Without samples an empty list is returned, not five empty segments.
        if (xGrid.isEmpty()) return grid;

        // Init cells to zero
        float cellX = xGrid.minX;
        for (int u = 0; u < numCellsX; u++) {
            float cellY = xGrid.minY;
            ArrayList<HeatCell> gridY = new ArrayList<>();
            for (int v = 0; v < numCellsY; v++) {
                HeatCell cell = new HeatCell();
                cell.point = new Point2(cellX, cellY);
                // Cells step by pixelsPerMOA from xGrid's minimum, so each cell's point is its low
                // corner.
                cellY = cellY + pixelsPerMOA;
                gridY.add(cell);
            }
            cellX += pixelsPerMOA;
            grid.add(gridY);
        }

        // count samples in each cell
        for (Point2 p : samples) {
            if (p == null) continue;
            // The index is the offset from the minimum divided by cell size and truncated: with
            // minX 100 and size 20, x 145 lands in column 2. numCellsX and numCellsY must cover
            // xGrid's extent, because an index past the grid throws.
            int u = (int) ((p.x - xGrid.minX) / pixelsPerMOA);
            int v = (int) ((p.y - xGrid.minY) / pixelsPerMOA);
            HeatCell cell = grid.get(u).get(v);
            cell.count++;
            maxCount = Math.max(cell.count, maxCount);
        }

        ArrayList<ArrayList<HeatCell>> segments = new ArrayList<>();
        ArrayList<HeatCell> segment0 = new ArrayList<>();
        ArrayList<HeatCell> segment1 = new ArrayList<>();
        ArrayList<HeatCell> segment2 = new ArrayList<>();
        ArrayList<HeatCell> segment3 = new ArrayList<>();
        ArrayList<HeatCell> segment4 = new ArrayList<>();

        float totalCountNonZeroCells = 0;
        float numNonZeroCells = 0;
        for (ArrayList<HeatCell> innerList : grid) {
            for (HeatCell cell : innerList) {
                int count = cell.count;
                if (count > 0) {
                    totalCountNonZeroCells = totalCountNonZeroCells + (float) count;
                    numNonZeroCells++;
                }
            }
        }

        // Averaging only occupied cells keeps empty space from lowering the baseline; counts 4, 2
        // and 6 average 4, and with no occupied cells the divisor becomes 1.
        averageCount = (totalCountNonZeroCells / (numNonZeroCells == 0 ? 1f : numNonZeroCells));

        // Categorize
        for (ArrayList<HeatCell> innerList : grid) {
            for (HeatCell cell : innerList) {
                // Empty cells have ratio 0 and go to the green segment at index 0; red is index 4.
                int heatLevel = heatLevel(cell.count);
                switch (heatLevel) {
                    case R.color.heat_green:
                        segment0.add(cell);
                        break;
                    case R.color.heat_lime:
                        segment1.add(cell);
                        break;
                    case R.color.heat_yellow:
                        segment2.add(cell);
                        break;
                    case R.color.heat_orange:
                        segment3.add(cell);
                        break;
                    case R.color.heat_red:
                        segment4.add(cell);
                        break;
                }
            }
        }
        segments.add(segment0);
        segments.add(segment1);
        segments.add(segment2);
        segments.add(segment3);
        segments.add(segment4);
        return segments;
    }

    public int heatLevel(int count) {
        // Counts within 0..0.25 are considered cool/green
        // Counts within 0.25..0.5 are considered cool/lime
        // Counts within 0.5..1 are considered warm/yellow
        // Counts within 1...2 are considered warm/orange
        // Counts within 2+ are considered hot/red

        float ratio = (float)count / averageCount;
        // With averageCount 4, counts 8, 4, 2 and 1 give red, orange, yellow and lime, and 0 gives
        // green. If averageCount is 0, a count of 0 yields NaN, which fails every test and falls
        // to green.
        if(ratio>=2f) {
            // red
            return R.color.heat_red;
        } else if(ratio>=1f){
            // orange
            return R.color.heat_orange;
        } else if(ratio>=0.5f){
            // yellow
            return R.color.heat_yellow;
        } else if(ratio>=0.25f){
            // lime
            return R.color.heat_lime;
        } else {
            // green
            return R.color.heat_green;
        }
    }

    public boolean hasData() {
        return data!=null;
    }

    public void rebuildGrid(){
        xGrid = new BoundingBox();
        samples = new ArrayList<>();
        for(int p=0;p<history.size();p++){
            Point2 point = history.get(p);
            // With originX 0, scaleX 100 and offsetX 50, yaw 0.5 maps to x 100; y is negated, so a
            // larger pitch gives a smaller y.
            float x = ((point.x-originX)*scaleX)+offsetX;
            float y = (-(point.y-originY)*scaleY)+offsetY;
            // addSample inserts at the front again, so samples end up in load order.
            addSample(new Point2(x,y));
        }
    }

    /**
     * Resets before loading, so a previous shot's points, sums and transform don't carry over.
     * Pitch and yaw are read at the same index, so yaw must have at least as many entries as
     * pitch.
     */
    public void load(Shot data) {

        // Init
        reset();
        this.data = data;

        // Process points
        for (int u = 0; u < data.pitch.size(); u++) {

            float pitch = data.pitch.get(u);
            float yaw = data.yaw.get(u);

            addPoint(new Point2(yaw, pitch));

        }

        if (!baseGrid.isEmpty()) {
            Logger.logDebug(logTag, "Base after: " + baseGrid.getWidth() + " x " + baseGrid.getHeight());
        }

    }


}
