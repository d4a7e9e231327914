/*
 * Base view that draws archery target faces and overlays: filled ring faces with outlines and a
 * center mark, grouped sub-faces, range rings around a point, and a crosshair. Faces are drawn
 * around the current canvas origin, so callers translate to the face center first. drawArrowGroup
 * expects the canvas to be saved and translated, and it leaves the canvas that way. The zoom
 * margin, quartered when not scrolling, sets the frame inset.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.velrazo.croberts.mantis.customviews.scalable.BaseScalableView;
import com.velrazo.croberts.mantis.session.FrameSize;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.archery.Ring;
import com.velrazo.croberts.mantis.archery.TargetFace;
import com.velrazo.croberts.mantis.session.trajectory.TrajectoryPath;
import com.velrazo.croberts.mantis.model.shotgun.BoundingBox;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public abstract class TargetView extends BaseScalableView {

    /**
     * Margin in pixels, 75dp by default; read through getZoomMargin and replaced by setZoomMargin.
     */
    private float baseZoomMargin = Utilities.dpToPx(75f);
    public float zoomScale = baseZoomMargin;
    /**
     * When true, getTargetFrameSize shrinks the frame by the current zoom margin.
     */
    public boolean insetFrame = false;
    /**
     * When true, faces with no shots are drawn at reduced alpha even if the caller does not ask
     * for dimming.
     */
    public boolean dimWhenEmpty = false;

    public TargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected Bitmap clickerBitmap;

    /**
     * Strokes one circle per ring, starting with the last ring at the full outer radius and
     * shrinking inward by ring widths in face units. For example, a face radius of 100, an outer
     * radius of 200 and rings 10 wide give circles of 200, 180, 160 and so on.
     */
    private void drawRingOutlines(Canvas canvas, float outerRadius, TargetFace face, boolean dimmed) {
        float remaining = face.radius;
        boolean dim = dimmed || (dimWhenEmpty && face.shots.size() == 0);
        paint.setStyle(Paint.Style.STROKE);
        float ringRadius = outerRadius;
        for (int i = face.rings.size() - 1; i >= 0; i--) {
            Ring ring = face.rings.get(i);
            // setColor also resets alpha from the color, so the dim alpha of 76 out of 255 has to
            // be applied after it for every ring.
            paint.setColor(getResources().getColor(ring.colorRes));
            if (dim) {
                paint.setAlpha(76);
            }
            canvas.drawCircle(0.0f, 0.0f, ringRadius, paint);
            remaining -= ring.strokeWidth;
            ringRadius = outerRadius * remaining / face.radius;
        }
    }

    private void drawFace(Canvas canvas, float outerRadius, float faceSize, TargetFace face, boolean dimmed) {
        float remaining = face.radius;
        // Stroke widths are scaled from a 944 unit reference size.
        paint.setStrokeWidth(3.0f * faceSize / 944.0f);
        paint.setStyle(Paint.Style.FILL);
        boolean dim = dimmed || (dimWhenEmpty && face.shots.size() == 0);
        float ringRadius = outerRadius;
        // Discs are filled largest first, so each smaller one paints over the middle of the
        // previous one; outlines are drawn afterwards so they stay on top of the fills.
        for (int i = face.innerRings.size() - 1; i >= 0; i--) {
            Ring ring = face.innerRings.get(i);
            paint.setColor(getResources().getColor(ring.colorRes));
            if (dim) {
                paint.setAlpha(76);
            }
            canvas.drawCircle(0.0f, 0.0f, ringRadius, paint);
            remaining -= ring.strokeWidth;
            ringRadius = outerRadius * remaining / face.radius;
        }
        drawRingOutlines(canvas, outerRadius, face, dimmed);

        Ring mark = face.centerMark;
        if (mark != null) {
            TrajectoryPath vertical = new TrajectoryPath(mark.colorRes);
            TrajectoryPath horizontal = new TrajectoryPath(face.centerMark.colorRes);
            // Arm length scales the mark's strokeWidth by outerRadius/face.radius, and its
            // thickness scales scoreValue against the same 944 reference as the rings.
            float armLength = outerRadius * face.centerMark.strokeWidth / face.radius;
            vertical.addPoint(new Point2(0.0f, armLength));
            vertical.addPoint(new Point2(0.0f, -armLength));
            horizontal.addPoint(new Point2(armLength, 0.0f));
            horizontal.addPoint(new Point2(-armLength, 0.0f));
            float markStroke = faceSize * face.centerMark.scoreValue / 944.0f;
            paint.setColor(getResources().getColor(vertical.getColor()));
            paint.setStrokeWidth(markStroke);
            // A label of X turns the plus sign 45 degrees into a cross; label must not be null
            // here.
            if (face.centerMark.label.equals("X")) {
                canvas.save();
                canvas.rotate(45.0f);
                canvas.drawPath(vertical.getPath(), paint);
                canvas.drawPath(horizontal.getPath(), paint);
                canvas.restore();
            } else {
                canvas.drawPath(vertical.getPath(), paint);
                canvas.drawPath(horizontal.getPath(), paint);
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        clickerBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.clicker);
    }

    public float getResolutionZoomMargin() {
        return baseZoomMargin;
    }

    /**
     * The smaller side times zoomLevel, minus the margin when inset, truncated to int. For
     * example, a 1080 by 1920 view at zoom 1, not scrolling, with a 225 pixel margin gives 1080 -
     * 56.25, which is 1023.
     */
    public int getTargetFrameSize() {
        float baseSize = (float) Math.min(width, height) * zoomLevel;

        if (insetFrame) {
            baseSize -= getZoomMargin() * zoomLevel;
        }

        return (int) baseSize;
    }

    public float getZoomMargin() {
        return isScrolling ? baseZoomMargin : baseZoomMargin / 4.0f;
    }

    public void drawDistanceRings(Canvas canvas, Point2 center, double pixelsPerMeter) {
        drawRangeRings(canvas, center, pixelsPerMeter, null);
    }

    /**
     * Draws nine faint rings every 0.5 times pixelsPerMeter, then nineteen red rings every 5 times
     * pixelsPerMeter, all around center. With displayRangeMeters set, faint rings at or inside
     * that range are skipped; the red rings ignore it.
     */
    public void drawRangeRings(Canvas canvas, Point2 center, double pixelsPerMeter, Float displayRangeMeters) {
        paint.setStrokeWidth(Utilities.dpToPxInt(2));
        paint.setColor(ContextCompat.getColor(getContext(), R.color.whiteSlight));
        paint.setStyle(Paint.Style.STROKE);

        for (int i = 1; i < 10; i++) {
            float radius = (0.5f * i);
            float pixelsRadius = (float)(radius * pixelsPerMeter);
            if (displayRangeMeters != null) {
                if (!(pixelsRadius > displayRangeMeters * pixelsPerMeter)) continue;
            }

            // Make rings more visible as they get larger.
            float brightness = 0.15f + i * 0.05f;
            // Alpha climbs from 51 for the first ring to 153 for the ninth.
            paint.setAlpha((int)(brightness * 255.0f));
            canvas.drawCircle(center.x, center.y, pixelsRadius, paint);
        }

        paint.setColor(ContextCompat.getColor(getContext(), R.color.mantisRed));
        for (int i = 1; i < 20; i++) {
            double feet5Rings = (i * 5f) * pixelsPerMeter;
            // Alpha falls from 171 for the first red ring to 9 for the nineteenth.
            paint.setAlpha(180 - (9 * i));
            canvas.drawCircle(center.x, center.y, (float) feet5Rings, paint);
        }

        // Restores full opacity so later drawing with the shared paint is not faded.
        paint.setAlpha(255);

    }

    /**
     * The outer ring is 36dp while scrolling and 18dp otherwise, plus an 8dp ring and a center
     * dot. Each ring is stroked twice, a wider gray pass under a narrower colored one, which gives
     * it a dark outline.
     */
    public void drawCrosshair(Canvas canvas, Point2 center) {

        float singleScale = 36;
        float crossHairR = Utilities.dpToPx(singleScale);
        if (!isScrolling) {
            crossHairR /= 2;
        }

        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(getResources().getColor(R.color.mantisGray));
        paint.setStrokeWidth(Utilities.dpToPx(5));
        canvas.drawCircle(center.x, center.y, crossHairR, paint);

        paint.setColor(getResources().getColor(R.color.whiteSlight));
        paint.setStrokeWidth(Utilities.dpToPx(2));
        canvas.drawCircle(center.x, center.y, crossHairR, paint);

        paint.setColor(getResources().getColor(R.color.mantisGray));
        paint.setStrokeWidth(Utilities.dpToPx(4));
        canvas.drawCircle(center.x, center.y, Utilities.dpToPx(8), paint);

        paint.setColor(getResources().getColor(R.color.heat_green));
        paint.setStrokeWidth(Utilities.dpToPx(2));
        canvas.drawCircle(center.x, center.y, Utilities.dpToPx(8), paint);

        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(getResources().getColor(R.color.mantisGray));

        canvas.drawCircle(center.x, center.y, Utilities.dpToPx(1), paint);

        float awesomeR = Utilities.dpToPx(0.5f);
        paint.setColor(getResources().getColor(R.color.violet));
        canvas.drawCircle(center.x, center.y, awesomeR, paint);

    }

    /**
     * Fits a face into a frame boundsW across at the current origin. A disabled face becomes a
     * translucent gray disc, and a dirty face is only updated and draws nothing on this call. A
     * face with sub-targets places each one by its offset and size; any other face is drawn whole.
     */
    protected void drawArrowGroup(Canvas canvas, TargetFace face, float boundsW, Point2 shotSpread, boolean ghost) {
        float frameR = boundsW / 2.0f;

        if (!face.enabled) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.cellGray));
            paint.setAlpha(102);
            canvas.drawCircle(0.0f, 0.0f, frameR, paint);
            return;
        }

        FrameSize halfSize = face.getScaledSize(frameR);
        float halfW = halfSize.width;
        float halfH = halfSize.height;
        // The cast binds to each half before doubling, so halves are truncated: a half width of
        // 150.7 gives a frame 300 wide.
        FrameSize frame = new FrameSize((int) halfW * 2, (int) halfH * 2);

        if (face.dirty) {
            face.update();
        } else if (face.subTargets.size() > 0) {
            // Undo the caller's translation to the center; it is set up again below.
            canvas.restore();
            float zoom = this.zoomLevel;
            if (!ghost) {
                BoundingBox bounds = new BoundingBox();
                bounds.addX(0.0f);
                bounds.addY(0.0f);
                bounds.addX(face.size.width);
                bounds.addY(face.size.height);
                // Scale that fits the parent face's full size into the frame, used for every
                // sub-face offset and radius below.
                zoom = computeScale(frame, bounds, 0.0f);
            }

            // Selected sub-faces are highlighted: their outlines are drawn again on top of the others.
            ArrayList<TargetFace> highlighted = new ArrayList<>();
            for (int i = 0; i < face.subTargets.size(); i++) {
                TargetFace subFace = face.subTargets.get(i);
                canvas.save();
                // Moves to the frame's top-left corner, half a frame back from shotSpread.
                canvas.translate(shotSpread.x - halfW, shotSpread.y - halfH);
                Point2 origin = subFace.offset;
                FrameSize subSize = subFace.size;
                float radius;
                if (ghost) {
                    paint.setAlpha(76);
                    // Ghost placement scales by frame width over parent width: a frame 400 wide, a
                    // parent 200 wide and a sub-face 50 wide at x 20 give radius 50 and a shift of
                    // 400*20/200 + 50, which is 90.
                    radius = subSize.width * frame.width / face.size.width / 2.0f;
                    canvas.translate(frame.width * origin.x / face.size.width + radius,
                            frame.height * origin.y / face.size.height + subSize.height * frame.height / face.size.height / 2.0f);
                } else {
                    canvas.translate((float) (origin.x + subSize.width / 2.0) * zoom,
                            (float) (origin.y + subSize.height / 2.0) * zoom);
                    radius = subSize.width * zoom / 2.0f;
                }
                if (subFace.selected) {
                    highlighted.add(subFace);
                }
                drawFace(canvas, radius, subSize.width, subFace, ghost);
                canvas.restore();
            }

            // A second pass after all fills, so selected outlines are not covered by neighboring
            // sub-faces drawn later.
            for (TargetFace subFace : highlighted) {
                canvas.save();
                canvas.translate(shotSpread.x - halfW, shotSpread.y - halfH);
                Point2 origin = subFace.offset;
                FrameSize subSize = subFace.size;
                float radius;
                if (ghost) {
                    paint.setAlpha(76);
                    radius = subSize.width * frame.width / face.size.width / 2.0f;
                    canvas.translate(frame.width * origin.x / face.size.width + radius,
                            frame.height * origin.y / face.size.height + subSize.height * frame.height / face.size.height / 2.0f);
                } else {
                    canvas.translate((float) (origin.x + subSize.width / 2.0) * zoom,
                            (float) (origin.y + subSize.height / 2.0) * zoom);
                    radius = subSize.width * zoom / 2.0f;
                }
                drawRingOutlines(canvas, radius, subFace, ghost);
                canvas.restore();
            }

            // Saves and translates to shotSpread again, rebuilding the state that the restore
            // above removed.
            canvas.save();
            canvas.translate(shotSpread.x, shotSpread.y);
        } else {
            drawFace(canvas, frameR, boundsW, face, ghost);
        }
    }

    /**
     * Replaces the margin used by getZoomMargin and getTargetFrameSize, then recomputes positions.
     */
    public void setZoomMargin(float resolutionZoomMargin) {
        baseZoomMargin = resolutionZoomMargin;
        computePositions();
    }
}
