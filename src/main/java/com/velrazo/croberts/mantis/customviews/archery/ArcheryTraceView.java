/*
 * Renders one recorded shot trace with target rings, pitch lines and event markers, either as the
 * whole trace or as a highlight window over part of it. computePositions picks a bounding box from
 * highlightPath or mode and turns it into pixelsPerUnit. It then pushes that scale and the view
 * offsets into trace, and into every HeatMap in traces when no highlight is active, before
 * rebuilding their segments. onDraw paints from trace.scaledPoints; in highlight mode it also
 * collects the window's raw points into a new highlightPath, which the next computePositions call
 * uses as its bounds. updateShot loads new data and applyHighlight moves the window; both end in
 * computePositions.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.session.FrameSize;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.archery.ArcheryController;
import com.velrazo.croberts.mantis.archery.ArcheryShotAnalyzer;
import com.velrazo.croberts.mantis.archery.HeatMap;
import com.velrazo.croberts.mantis.archery.PointScaler;
import com.velrazo.croberts.mantis.archery.ScoredArrow;
import com.velrazo.croberts.mantis.archery.TargetFace;
import com.velrazo.croberts.mantis.archery.TargetSettings;
import com.velrazo.croberts.mantis.model.shotgun.BoundingBox;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class ArcheryTraceView extends TargetView {

  /**
   * Told how many trace units the view height covers each time positions are recomputed.
   */
  public TraceListener listener;
  /**
   * Start of the highlight window as a fraction of the trace length; null means the full trace is
   * drawn.
   */
  public Float highlightPosition;
  /**
   * Bounding box, in trace units, of the last highlighted window; when set it takes precedence
   * over mode in computePositions.
   */
  public BoundingBox highlightPath;
  /**
   * Recomputed in onDraw whenever a release index exists, as the vertical target angle capped at
   * 0.5. It sets the ring spread and pads the highlight box around lastHit.
   */
  public float spread = 0.5f;
  /**
   * Screen pixels per trace unit, derived from the chosen bounds.
   */
  public float pixelsPerUnit;
  private DecimalFormat pitchFormat = new DecimalFormat("#0.0");

  public HeatMap trace = new HeatMap();
  /**
   * Extra traces rescaled together with trace, but only while no highlight is active.
   */
  public ArrayList<HeatMap> traces = new ArrayList<>();
  /**
   * "FULL", "SETUP" and "AIM" each select a fixed framing; any other value frames the points from
   * the hold index up to 19 past the release index.
   */
  public String mode = "FULL";

  public ArcheryTraceView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Origin for the target rings. Without a land point it is the release point. With one, the
   * release point is shifted by the land point, converted by PointScaler and multiplied by pixelsPerUnit.
   * Only called once a release index exists.
   */
  private Point2 computeOffset(TargetFace targetFace, float angleX, float angleY) {
    ArcheryShotAnalyzer config = trace.config;
    Point2 traceCenter = trace.scaledPoints.get(config.getReleaseIndex());

    Point2 landPoint = config.getLandPoint();
    if (landPoint != null) {
      PointScaler targetToDegree = new PointScaler();
      targetToDegree.dimB = angleX;
      targetToDegree.dimA = angleY;
      targetToDegree.dimD = targetFace.size.width;
      targetToDegree.dimC = targetFace.size.height;

      Point2 scaledDrift = targetToDegree.unscale(landPoint);
      return new Point2(traceCenter.x - (scaledDrift.x * pixelsPerUnit),
                        traceCenter.y - (scaledDrift.y * pixelsPerUnit));
    } else {
      return traceCenter;
    }
  }

  @Override
  protected void onSizeReady() {
    // A size change drops the highlight position, so framing falls back to highlightPath or mode.
    this.highlightPosition = null;
    this.computePositions();
  }

  @Override
  public void computePositions() {
    // With no data the view only redraws, keeping the previous scale and offsets.
    if (trace.baseBox.isEmpty()) {
      invalidate();
      return;
    }

    BoundingBox bounds = trace.baseBox;
    if (highlightPath != null) {
      bounds = highlightPath;
    } else if (mode.equals("FULL")) {
      bounds = trace.baseBox;
    } else if (mode.equals("SETUP")) {
      bounds = new BoundingBox();
      // SETUP frames the trace's top and bottom paths together.
      bounds.include(trace.bottomPath);
      bounds.include(trace.topPath);
    } else if (mode.equals("AIM")) {
      // Box centered on the release point, 5 units out in both x and y
      Integer releaseIndex = trace.config.getReleaseIndex();
      // Without a release index, AIM keeps the full base box.
      if (releaseIndex != null) {
        ScoredArrow centerPoint = trace.points.get(releaseIndex);
        bounds = new BoundingBox();
        bounds.addSample(centerPoint.x + 5f, centerPoint.y + 5f);
        bounds.addSample(centerPoint.x - 5f, centerPoint.y - 5f);
      }
    } else {
      bounds = new BoundingBox();

      Integer releaseIndex = trace.config.getReleaseIndex();
      Integer holdIndex = trace.config.getHoldIndex();
      if (releaseIndex != null && holdIndex != null) {
        // Frames the hold index through release index + 19 and skips indices outside the point
        // list. Hold 40 and release 100 give points 40..119, cut short if the trace is shorter. If
        // either index is missing, the box stays empty.
        for (int i = holdIndex; i < releaseIndex + 20; i++) {
          if (i < 0 || i >= trace.points.size()) {
            continue;
          }
          bounds.addPoint(trace.points.get(i));
        }
      }
    }

    this.pixelsPerUnit = computeDefaultScale(bounds);

    // The local offsetY is built from the inherited offsetX plus half the width, and the local
    // offsetX from offsetY plus half the height. Each is stored into the HeatMap field that has
    // the same name as the local.
    float offsetY = this.offsetX + (width / 2);
    float offsetX = this.offsetY + (height / 2);

    // Drift is half the box centre: a centre x of 8 units gives driftX 4.
    this.trace.driftX = bounds.getCenterX() / 2f;
    this.trace.driftY = bounds.getCenterY() / 2f;
    this.trace.offsetY = offsetY;
    this.trace.offsetX = offsetX;
    this.trace.spanX = pixelsPerUnit;
    this.trace.spanY = pixelsPerUnit;
    // Runs only after all six fields above are set, so it sees the new scale and offsets together.
    this.trace.rebuildSegments();

    // While highlighting, the extra traces keep their previous scale and only trace follows the
    // window.
    if (highlightPosition == null) {
      for (HeatMap peekTrace : traces) {
        peekTrace.driftX = bounds.getCenterX() / 2f;
        peekTrace.driftY = bounds.getCenterY() / 2f;
        peekTrace.offsetY = offsetY;
        peekTrace.offsetX = offsetX;
        peekTrace.spanX = pixelsPerUnit;
        peekTrace.spanY = pixelsPerUnit;
        peekTrace.rebuildSegments();
      }
    }

    if (listener != null) {
      // For example, 900px of height at 30 pixels per unit reports 30 units.
      listener.onScaleChanged(height / pixelsPerUnit);
    }
    invalidate();
  }

  /**
   * Null clears the highlight along with any zoom or pan. A non-null position keeps an existing
   * highlightPath unless the position reaches 0.99 or no box exists; then the box falls back to
   * the whole trace until the next draw builds one for the window.
   */
  public void applyHighlight(Float highlightPosition) {
    if (highlightPosition == null) {
      this.resetTransform();
      this.highlightPath = null;
    } else {
      Logger.logDebug("ArcheryTraceView", "Highlight " + highlightPosition + "%");
      if (highlightPosition >= 0.99 || this.highlightPath == null) {
        // Reset bounds
        this.highlightPath = trace.baseBox;
      }
    }

    // The highlight box may already have changed above even when the call returns here.
    if (this.highlightPosition == highlightPosition) {
      return;
    }

    // Any user zoom or pan is dropped before the new window is framed.
    if (this.isTransformed()) {
      this.resetTransform();
    }
    this.highlightPosition = highlightPosition;
    this.computePositions();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (height == 0 && width == 0) {
      return;
    }

    sizeInitialized = true;

    // Without samples nothing further is drawn, markers included.
    if (trace.config == null || trace.config.samples.size() == 0) {
      return;
    }

    // Rings and the arrow group are drawn only once a release index exists, around the origin from
    // computeOffset.
    if (trace.config.getReleaseIndex() != null) {
      ArcheryController archery = ArcheryController.getInstance();

      TargetFace target = archery.getTarget();
      // The shared target is marked tracked whenever this shot has a land point.
      target.tracked = (trace.config.getLandPoint() != null);
      FrameSize frameSize = target.getBoundingSize();
      int maxScore = target.getMaxScore();

      // Angles (in degrees) spanned by the target frame
      double angleXRad = Math.atan2(frameSize.width, (double) maxScore);
      double angleYRad = Math.atan2(frameSize.height, (double) maxScore);

      // Each angle is atan2 of a frame dimension against maxScore; a dimension of 1 with maxScore
      // 10 gives about 5.71°.
      double angleX = Math.toDegrees(angleXRad);
      double angleY = Math.toDegrees(angleYRad);

      // Caps the spread at 0.5 however large the target angle is.
      spread = (float) Math.min(angleY, 0.5);

      // Use these values to compute the origin of the trace
      Point2 traceOrigin = computeOffset(target, (float) angleX, (float) angleY);

      canvas.save();
      // After this translation the rings are drawn around (0, 0), so they sit on the trace origin.
      canvas.translate(traceOrigin.x, traceOrigin.y);

      TargetSettings settings = TargetSettings.load();
      if (settings.isTraceEnabled()) {
        // With trace enabled, the rings use half the spread and the arrow group is drawn;
        // otherwise the rings get zero spread and no arrows are drawn.
        drawRangeRings(canvas, new Point2(0, 0), pixelsPerUnit, spread / 2);

        // y (in degrees) * scale (in pixels, per degree)
        float trackedY = (float) (angleY * pixelsPerUnit);

        drawArrowGroup(canvas, target, trackedY, traceOrigin, true);
      } else {
        drawRangeRings(canvas, new Point2(0, 0), pixelsPerUnit, 0f);
      }

      canvas.restore();
    }

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(strokeWidth);
    Integer releaseIndex = trace.config.getReleaseIndex();
    Point2 releasePoint = null;
    if (releaseIndex != null) {
      releasePoint = trace.scaledPoints.get(releaseIndex);
      // The pitch readout and its lines appear only when estimateCant returns results, and they
      // are anchored at the release point.
      Hashtable<String, Float> cantResults = trace.config.estimateCant();
      if (cantResults != null) {
        paint.setStrokeWidth(Utilities.dpToPx(1f));
        // The pitch label sits 30dp from the right edge and 5dp above the release height, and a
        // grey line joins the right edge to the release point.
        float predictedAngle = cantResults.get("absolute_pitch");
        float angleTraceY = releasePoint.y;
        String cantString = pitchFormat.format(predictedAngle) + "°";
        paint.setColor(this.getResources().getColor(R.color.whiteSlight));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(Utilities.dpToPxInt(10f));
        canvas.drawText(cantString, width - Utilities.dpToPx(30f), angleTraceY - Utilities.dpToPxInt(5f), paint);

        ColoredPath gripPath = new ColoredPath(R.color.cellGray);
        gripPath.addPoint(new Point2(width, angleTraceY));
        gripPath.addPoint(releasePoint);
        paint.setColor(this.getResources().getColor(gripPath.color));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(gripPath.getPath(), paint);

        // Draw vertical offset
        if (angleTraceY > 0) {
          // The 0° line moves predictedAngle × pixelsPerUnit pixels away from the release height. For
          // example, 2° at 10px per unit gives 20px.
          angleTraceY += (predictedAngle * pixelsPerUnit);
        } else {
          // At or above the top edge (y ≤ 0), the line moves the other way by the same amount.
          angleTraceY -= (predictedAngle * pixelsPerUnit);
        }

        // Draw 0 ° line
        String frameString = "0" + '\u00b0';
        paint.setColor(this.getResources().getColor(R.color.whiteSlight));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(Utilities.dpToPxInt(10f));
        canvas.drawText(frameString, width - Utilities.dpToPxInt(15f), angleTraceY - Utilities.dpToPxInt(5f), paint);

        ColoredPath framePath = new ColoredPath(R.color.green);
        framePath.addPoint(new Point2(0, angleTraceY));
        // The 0° line spans the full view width and is labelled 15dp from the right edge.
        framePath.addPoint(new Point2(width, angleTraceY));
        paint.setColor(this.getResources().getColor(framePath.color));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(framePath.getPath(), paint);
      }
    }

    // Draw path backdrop
    if (highlightPosition == null) {
      // The backdrop paths in trace.targets are drawn only for the full trace.
      for (ColoredPath pathB : trace.targets) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(this.getResources().getColor(pathB.color));
        canvas.drawPath(pathB.getPath(), paint);
      }
    }

    // Points and the highlight window are skipped while scrolling; the markers below are still
    // drawn.
    if (!isScrolling) {
      ColoredPath arrowPath;
      if (highlightPosition != null) {
        // Render highlight
        int capacity = (int) (trace.scaledPoints.size() * ArcheryController.defaultScale);

        // Example: with 1000 points, highlightPosition 0.25 and defaultScale 0.1, capacity is 100,
        // the window covers points 250 to 349 and fadeOverIndex is 300.
        Integer startIndex = (int) (trace.scaledPoints.size() * highlightPosition);
        Integer finalIndex = startIndex + capacity;
        // Both ends are clamped to the point list, so the window never reaches past the last
        // point.
        if (startIndex < 0) {
          startIndex = 0;
        }
        if (finalIndex >= trace.scaledPoints.size()) {
          finalIndex = trace.scaledPoints.size();
        }

        int fadeOverIndex = (finalIndex - startIndex) / 2 + startIndex;
        BoundingBox newHighlightPath = new BoundingBox();
        // The point just after the window gets an orientation line, unless the window runs to the
        // end of the trace or that point is in the red zone.
        if (finalIndex > 0 && finalIndex < trace.scaledPoints.size()) {
          ScoredArrow rearPoint = trace.scaledPoints.get(finalIndex);
          paint.setStyle(Paint.Style.STROKE);
          if (!rearPoint.isRedZone) {
            canvas.save();
            // A fixed vertical 100dp line is drawn in light grey, then the same line rotated by
            // the negated point rotation in thicker white. The angle between the two lines shows
            // the rotation.
            canvas.translate(rearPoint.x, rearPoint.y);
            arrowPath = new ColoredPath(R.color.whiteSlight);
            arrowPath.addPoint(new Point2(0, Utilities.dpToPx(50f)));
            arrowPath.addPoint(new Point2(0, Utilities.dpToPx(-50f)));

            float rotation = -1f * (rearPoint.rotation);

            paint.setStrokeWidth(Utilities.dpToPx(1f));
            paint.setColor(this.getResources().getColor(R.color.lightGray));
            canvas.drawPath(arrowPath.getPath(), paint);

            paint.setStrokeWidth(Utilities.dpToPx(3f));
            canvas.rotate(rotation);
            paint.setColor(this.getResources().getColor(R.color.whiteSlight));
            canvas.drawPath(arrowPath.getPath(), paint);

            canvas.restore();
          }
        }

        ArrayList<ColoredPath> paths = new ArrayList<>();
        ColoredPath tempPath = null;
        paint.setStyle(Paint.Style.FILL);
        float radius;
        for (int i = startIndex; i < finalIndex; i++) {
          if (i < 0 || i >= trace.scaledPoints.size()) {
            continue;
          }
          int alpha = 255;
          // The older half of the window is drawn at half opacity and the newer half at full
          // opacity.
          if (i < fadeOverIndex) {
            alpha = 127;
          }
          paint.setAlpha(alpha);
          ScoredArrow point = trace.scaledPoints.get(i);

          // The new highlight box collects raw trace.points rather than scaled ones, so it stays
          // in the same units as baseBox.
          newHighlightPath.addPoint(trace.points.get(i));
          radius = pointRadius;
          if (point.highlightColor != null) {
            // Points with a highlight colour are drawn three times larger.
            radius *= 3f;
            paint.setColor(getResources().getColor(point.highlightColor));
          } else {
            paint.setColor(getResources().getColor(point.color));
          }

          // Consecutive points of one colour share a path. When the colour changes, the new path
          // starts at the previous point so the line stays connected.
          if (tempPath == null) {
            tempPath = new ColoredPath(point.color);
          } else if (tempPath.color != point.color) {
            paths.add(tempPath);
            tempPath = new ColoredPath(point.color);
            tempPath.addPoint(trace.scaledPoints.get(i - 1));
          }

          tempPath.addPoint(point);

          canvas.drawCircle(point.x, point.y, radius, paint);
        }
        if (tempPath != null) {
          paths.add(tempPath);
        }

        paint.setStyle(Paint.Style.STROKE);
        for (ColoredPath pathB : paths) {
          paint.setColor(this.getResources().getColor(pathB.color));
          canvas.drawPath(pathB.getPath(), paint);
        }

        // The box also reaches spread units around the last hit in each direction, so the hit
        // stays in frame.
        if (trace.lastHit != null) {
          newHighlightPath.addX(trace.lastHit.x + this.spread);
          newHighlightPath.addX(trace.lastHit.x - this.spread);
          newHighlightPath.addY(trace.lastHit.y + this.spread);
          newHighlightPath.addY(trace.lastHit.y - this.spread);
        }

        // The extra 5-unit margin is added only when no highlight box existed before this draw.
        if (highlightPath == null) {
          newHighlightPath.expand(5f);
        }

        // The new box takes effect at the next computePositions call, not in this frame.
        highlightPath = newHighlightPath;
      } else {
        // Render full trace

        Integer startIndex = 0;
        Integer finalIndex = trace.scaledPoints.size();
        paint.setStyle(Paint.Style.FILL);
        for (int i = startIndex; i < finalIndex; i++) {
          ScoredArrow point = trace.scaledPoints.get(i);
          float radius = this.pointRadius;
          if (point.highlightColor != null) {
            radius *= 3f;
            paint.setColor(getResources().getColor(point.highlightColor));
          } else {
            paint.setColor(getResources().getColor(point.color));
          }
          canvas.drawCircle(point.x, point.y, radius, paint);
        }
      }
    }

    // Draw markers
    // Clicker
    float markerSize = Utilities.dpToPx(14);
    Integer clickerIndex = trace.config.getClickerIndex();
    // An index of 0 counts as absent, so no clicker marker is drawn on the first point.
    if (clickerIndex != 0) {
      Point2 clickerPoint = trace.scaledPoints.get(clickerIndex);
      RectF markerRect = new RectF(clickerPoint.x - (markerSize / 2f),
                                   clickerPoint.y - (markerSize / 2f), clickerPoint.x + (markerSize / 2f),
                                   clickerPoint.y + (markerSize / 2f));
      canvas.drawBitmap(clickerBitmap, null, markerRect, paint);
    }

    // Launch
    Integer arrowIndex = trace.config.getArrowIndex();
    // The launch marker follows the same rule and is drawn with the red marker bitmap.
    if (arrowIndex != 0) {
      Point2 launchPoint = trace.scaledPoints.get(arrowIndex);
      RectF markerRect = new RectF(launchPoint.x - (markerSize / 2f),
                                   launchPoint.y - (markerSize / 2f), launchPoint.x + (markerSize / 2f),
                                   launchPoint.y + (markerSize / 2f));
      canvas.drawBitmap(redMarkerBitmap, null, markerRect, paint);
    }

    // Hold
    if (releaseIndex != null) {
      // The release marker uses the releasePoint set above, which exists only when there is a
      // release index.
      RectF markerRect = new RectF(releasePoint.x - (markerSize / 2f),
                                   releasePoint.y - (markerSize / 2f), releasePoint.x + (markerSize / 2f),
                                   releasePoint.y + (markerSize / 2f));
      canvas.drawBitmap(markerBitmap, null, markerRect, paint);
    }
  }

  /**
   * True when the inherited zoom or either pan offset differs from its reset value.
   */
  public boolean isTransformed() {
    return this.baseScale != 1f || this.offsetX != 0f || this.offsetY != 0f;
  }

  public void updateShot(ArcheryShotAnalyzer analyzer, boolean animate) {
    Logger.logDebug("ArcheryTraceView", "updateView");
    // An active highlight keeps its box across new data; otherwise the box is dropped so the new
    // shot is framed by mode.
    if (highlightPosition == null) {
      highlightPath = null;
    }
    trace.showSeries(analyzer);

    this.computePositions();
  }

  /**
   * Unlike applyHighlight, this only stores the position, without resetting transforms or
   * recomputing.
   */
  public void setHighlight(Float time) {
    highlightPosition = time;
  }

  /**
   * Receives height / pixelsPerUnit, the number of trace units the view height spans.
   */
  public interface TraceListener {
    void onScaleChanged(float scale);
  }
}
