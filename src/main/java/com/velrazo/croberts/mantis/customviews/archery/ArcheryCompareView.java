/*
 * Overlays the traces of several shots for comparison, with one shot highlighted. set() groups the
 * analyzers into HeatMaps through a ShotGroupBuilder. computePositions then picks a zoom that fits
 * the combined box and places each map inside it. onDraw draws nothing unless some group's config
 * equals selectedShot. When one does, it draws distance rings at that shot's release point, the
 * other traces in gray, the selected trace in its own colors, its points, and the release marker.
 * In FOLLOW_THROUGH mode it also draws the hit marker. The mode string also controls whether the
 * last segment of each trace is drawn.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.velrazo.croberts.mantis.archery.ArcheryShotAnalyzer;
import com.velrazo.croberts.mantis.archery.HeatMap;
import com.velrazo.croberts.mantis.archery.ScoredArrow;
import com.velrazo.croberts.mantis.archery.ShotGroupBuilder;
import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class ArcheryCompareView extends TargetView {

    private String logTag = "ArcheryCompareView";
    /**
     * Holds the grouped traces. It is refilled by set(), and computePositions positions its maps.
     */
    public ShotGroupBuilder comparison = new ShotGroupBuilder();
    /**
     * The trace whose config equals this object is drawn in color. A null value leaves every trace
     * gray-listed, so nothing gets drawn.
     */
    public ArcheryShotAnalyzer selectedShot;
    private String mode = "SET_UP";

    public ArcheryCompareView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    @Override
    protected void onSizeReady(){
        computePositions();
    }

    @Override
    public void computePositions(){
        // With no data, the zoom and the map layouts are left unchanged and only a redraw is
        // requested.
        if( comparison.baseBox.isEmpty() ) {
            invalidate();

            return;
        }

        zoomLevel = computeDefaultScale(comparison.baseBox);

        float centerX = width / 2 + offsetX;
        float centerY = height / 2 + offsetY;

        // When present, these extremes shift the whole layout by their value at the current zoom.
        // A positive maxY moves everything down, and a positive maxX moves everything left.
        Float maxY = comparison.maxZeroY;
        Float maxX = comparison.maxZeroX;
        if( maxY != null ){
            centerY += maxY * zoomLevel;
        }
        if( maxX != null ){
            centerX -= maxX * zoomLevel;
        }

        for( HeatMap map : comparison.groups ){
            if( map.baseBox.isEmpty() ) continue;

            // This centers a smaller map inside the combined box. For example, an aggregate width
            // of 40, a map width of 20 and a zoom of 5 give an x offset of 50. The y offset is
            // scaled by the zoom further down instead.
            float xOffset = (comparison.aggregateBox.getWidth() - map.baseBox.getWidth()) / 2f * zoomLevel;
            float yOffset = (comparison.aggregateBox.getHeight() - map.baseBox.getHeight()) / 2f;

            float scaleX = zoomLevel;
            float scaleY = zoomLevel;

            // The horizontal screen center goes into offsetY and the vertical one into offsetX,
            // and that same pairing is kept by the shift below.
            map.offsetY = centerX - xOffset;
            map.offsetX = centerY - yOffset * scaleY;
            map.spanY = scaleY;
            map.spanX = scaleX;
            map.halfSpreadX = map.baseBox.getWidth() / 2f;
            map.halfSpreadY = map.baseBox.getHeight() / 2f;

            // An optional per-map shift moves the trace by shift.x to the right and shift.y
            // upward, both at the current zoom.
            if( map.shift != null ) {
                map.offsetY = map.offsetY + map.shift.x * scaleX;
                map.offsetX = map.offsetX - map.shift.y * scaleY;
            }

            map.rebuildSegments();
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas){
        if( height == 0 && width == 0){
            return;
        }
        sizeInitialized = true;

        Logger.logDebug(logTag, comparison.groups.size()+" traces to draw");

        ArrayList<HeatMap> insiders = new ArrayList();
        // There is at most one selected trace. If several configs match, the last one wins.
        HeatMap selectedTrace = null;
        for( int index = 0; index < comparison.groups.size(); index++) {
            HeatMap trace = comparison.groups.get(index);
            if( trace.config.equals(selectedShot) ){
                selectedTrace = trace;
            } else {
                insiders.add(trace);
            }
        }

        if( selectedTrace != null ){
            // Both indices must be non-null, because they are unboxed in the comparisons below. An
            // index past the end of points skips the matching ring or marker.
            Integer releaseIndex = selectedTrace.getReleaseIndex();
            Integer hitIndex = selectedTrace.getHitIndex();

            if( releaseIndex < selectedTrace.points.size() ){
                ScoredArrow releasePoint = selectedTrace.points.get(releaseIndex);
                drawDistanceRings(canvas, releasePoint, zoomLevel);
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Utilities.dpToPx( 2f ));

            // insider lines
            for (HeatMap trace : insiders) {
                int stop = trace.targets.size();
                // In SET_UP mode the final segment of each trace is left out. An empty trace gives
                // a stop of −1, so the loop does not run.
                if (mode.equals("SET_UP")) {
                    stop--;
                }

                for( int index = 0; index < stop; index++){
                    ColoredPath segment = trace.targets.get(index);
                    segment.drawn = true;
                    paint.setColor(getResources().getColor(R.color.gray));
                    canvas.drawPath(segment.getPath(), paint);
                }

            }

            // selected line
            paint.setStrokeWidth(strokeWidth);
            int stop = selectedTrace.targets.size();
            if (mode.equals("SET_UP")) {
                stop--;
            }

            for( int index = 0; index < stop; index++) {
                ColoredPath segment = selectedTrace.targets.get(index);
                segment.drawn = true;
                paint.setColor(getResources().getColor(segment.color));
                canvas.drawPath(segment.getPath(), paint);
            }

            paint.setStyle(Paint.Style.FILL);

            //shot points
            for( ScoredArrow arrow : selectedTrace.points ){
                float size = pointRadius;

                if( arrow.highlightColor != null ){
                    // A highlighted point is drawn at three times the normal radius and in its
                    // highlight color.
                    size *= 3;
                    paint.setColor(getResources().getColor(arrow.highlightColor));
                } else {
                    paint.setColor(getResources().getColor(arrow.color));
                }

                // A hidden point is still drawn when its trace has showHidden set.
                if(!arrow.hidden || selectedTrace.showHidden){
                    canvas.drawCircle(arrow.x, arrow.y, size, paint);
                }
            }

            //release
            float markerSize = Utilities.dpToPx(14);
            if( releaseIndex < selectedTrace.points.size() ) {
                ScoredArrow start = selectedTrace.points.get(releaseIndex);
                // With a null source rectangle, the whole bitmap is scaled into this 14 dp square
                // centered on the point.
                RectF startFrame = new RectF(start.x - markerSize / 2f, start.y - markerSize / 2f, start.x + markerSize / 2f, start.y + markerSize / 2f);
                canvas.drawBitmap(markerBitmap, null, startFrame, paint);
            }

            //hit
            if( mode.equals("FOLLOW_THROUGH") && hitIndex < selectedTrace.points.size() ) {
                ScoredArrow hit = selectedTrace.points.get(hitIndex);
                RectF hitFrame = new RectF(hit.x - markerSize / 2f, hit.y - markerSize / 2f, hit.x + markerSize / 2f, hit.y + markerSize / 2f);
                canvas.drawBitmap(redMarkerBitmap, null, hitFrame, paint);
            }
        }
    }

    public void set(ArrayList<ArcheryShotAnalyzer> analyzers){
        // Building replaces the groups, and computePositions then lays them out and redraws.
        comparison.buildGroups(analyzers);

        computePositions();
    }

    public void setComparing(String theMode){
        mode = theMode;
        // The local copy decides which segments and markers onDraw shows. The builder copy applies
        // at the next set().
        comparison.mode = theMode;
    }
}
