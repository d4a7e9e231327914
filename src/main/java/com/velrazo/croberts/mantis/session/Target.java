/*
 * Target faces that a session's shots are plotted on, each built by a factory that sets its frame
 * start and end sizes, drawable and type string. fromType picks a fresh instance by type, falling
 * back to the bmod target, and parseJson then fills it from JSON and the hold point.
 * loadFromCourse gathers a session's shots whose target_guid matches this target's guid. regroup
 * rebuilds the bounding box of their transformed landing points, which getScale measures, and
 * placeHold saves the target through a store and reloads it.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.model.shotgun.BoundingBox;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Target extends com.velrazo.croberts.mantis.trace.Target
{
    /**
     * The shots belonging to this target, in session order; loadFromCourse fills the list.
     */
    public ArrayList<RecoilShot> shots;
    public int hitCount = 0;
    /**
     * True for the UK figure targets and left false for the marine ones.
     */
    public boolean scaled;
    /**
     * After loadFromCourse, this holds the transformed landing points that regroup builds.
     */
    public BoundingBox groups;
    public Point2 holdPoint;
    public boolean highlighted;

    public Target()
    {
        shots = new ArrayList<>();
        groups = new BoundingBox();
        holdPoint = null;
        scaled = false;
        // The default drawable; each factory overrides it.
        rangeIndex = R.drawable.uk_fig12;
    }

    public static Target parseJson(JSONObject data)
    {
        if (data == null) return null;
        Logger.logDebug("Target", " Type: " + data.toString());
        // fromType never returns null, so fromJson always has an instance; an empty or unknown
        // type gives the bmod target.
        Target t = Target.fromType(data.optString("type"));
        t.fromJson(data);
        // Read after fromJson; a missing hold_point key gives null through Point2.fromJson.
        t.holdPoint = Point2.fromJson(data.optJSONObject("hold_point"));
        return t;
    }

    public static Target fromType(String type)
    {
        Logger.logDebug("Target", "Type: " + type);
        if(type == null || type.isEmpty()) return defaultTarget();

        // New instances are built on each call. Matching is exact and case-sensitive: "ukFig12"
        // matches, but "uk_fig12" falls back to bmod.
        ArrayList<Target> targets = allTargets();
        for(Target t : targets)
        {
            if(t.type.equals(type)) return t;
        }

        return defaultTarget();
    }

    public static Target ableTarget()
    {
        Target t = new Target();
        t.startPoint = new FrameSize(91f, 91f);
        t.endPoint = new FrameSize(800f,800f);
        t.rangeIndex = R.drawable.marine_able_target;
        t.type = "able";
        t.resolved = true;
        return t;
    }

    /**
     * The list holds ten targets, all with distinct type strings, so fromType finds at most one
     * match.
     */
    public static ArrayList<Target> allTargets()
    {
        ArrayList<Target> ret = new ArrayList<>();
        ret.add(ukFig11Target());
        ret.add(ukTripFig11Target());
        ret.add(ukFig12Target());
        ret.add(ukFig12cTarget());
        ret.add(ukFig14Target());
        ret.add(ukWindowFig14Target());
        ret.add(ukFig20Target());
        ret.add(ableTarget());
        ret.add(bmodTarget());
        ret.add(dogTarget());
        return ret;
    }

    public static Target bmodTarget()
    {
        Target t = new Target();
        t.startPoint = new FrameSize(152f, 152f);
        t.endPoint = new FrameSize(800f,800f);
        t.rangeIndex = R.drawable.marine_bmod_target;
        t.type = "bmod";
        t.resolved = true;
        return t;
    }

    public static Target defaultTarget()
    {
        return bmodTarget();
    }

    public static Target dogTarget()
    {
        Target t = new Target();
        t.startPoint = new FrameSize(117f, 119f);
        t.endPoint = new FrameSize(786f,800f);
        t.rangeIndex = R.drawable.marine_dog_target;
        t.type = "dog";
        t.resolved = true;
        return t;
    }

    public static Target ukFig11Target()
    {
        Target t = new Target();
        t.scaled = true;
        t.startPoint = new FrameSize(56f, 69f);
        t.endPoint = new FrameSize(119f,293f);
        t.rangeIndex = R.drawable.uk_fig11;
        t.type = "uk_fig11";
        return t;
    }

    public static Target ukFig12Target()
    {
        Target t = new Target();
        t.scaled = true;
        t.startPoint = new FrameSize(56f, 69f);
        t.endPoint = new FrameSize(403f,500f);
        t.rangeIndex = R.drawable.uk_fig12;
        t.type = "ukFig12";
        return t;
    }

    public static Target ukFig12cTarget()
    {
        Target t = new Target();
        t.scaled = true;
        t.startPoint = new FrameSize(56f, 69f);
        t.endPoint = new FrameSize(109f,134f);
        t.rangeIndex = R.drawable.uk_fig12c;
        t.type = "uk_fig12c";
        return t;
    }

    public static Target ukFig14Target()
    {
        Target t = new Target();
        t.scaled = true;
        t.startPoint = new FrameSize(29f,  38f);
        t.endPoint = new FrameSize(154f, 200f);
        t.rangeIndex = R.drawable.uk_fig14;
        t.type = "ukFig14";
        return t;
    }

    public static Target ukFig20Target()
    {
        Target t = new Target();
        t.scaled = true;
        t.startPoint = new FrameSize(56f,   69f);
        t.endPoint = new FrameSize(298f,  233f);
        t.rangeIndex = R.drawable.uk_fig20;
        t.type = "uk_fig20";
        return t;
    }

    public static Target ukTripFig11Target()
    {
        Target t = new Target();
        t.scaled = true;
        t.startPoint = new FrameSize(56f,   69f);
        t.endPoint = new FrameSize(304f,  250f);
        t.rangeIndex = R.drawable.uk_tripfig11;
        t.type = "uk_tripfig11";
        return t;
    }

    public static Target ukWindowFig14Target()
    {
        Target t = new Target();
        t.scaled = true;
        t.startPoint = new FrameSize(56f, 69f);
        t.endPoint = new FrameSize(175f,142f);
        t.rangeIndex = R.drawable.uk_windowfig14;
        t.type = "uk_windowfig14";
        return t;
    }

    /**
     * Replaces the box with the landing points passed through PointTransform for the gun type;
     * shots without a landing point are skipped.
     */
    public void regroup(int gunType)
    {
        groups = new BoundingBox();
        for(Shot s : shots)
        {
            Point2 p = s.getLandPoint();
            if (p == null) continue;
            Point2 gp = PointTransform.transformFor(p, gunType, gunType, this);
            groups.addPoint(gp);
        }
    }

    public void setHoldPoint(Point2 holdPoint)
    { this.holdPoint = holdPoint; }

    /**
     * A null session leaves the target unchanged. Shots are kept only when their target_guid extra
     * equals this guid. regroup then rebuilds groups from transformed points, replacing the raw
     * ones added here.
     */
    public void loadFromCourse(Session c, int gunType)
    {
        if(c == null) return;

        ArrayList<Shot> ss = c.getShots();
        shots.clear();
        groups = new BoundingBox();
        for(Shot s : ss)
        {
            String guid = s.extras.optString("target_guid");
            if(this.guid.equals(guid))
            {
                // Every matching shot must be a RecoilShot; any other subtype throws
                // ClassCastException.
                shots.add((RecoilShot) s);
                Point2 p = s.getLandPoint();
                if(p != null) groups.addPoint(p);
            }
        }
        regroup(gunType);
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject data = super.toJson();
        try {
            // Written only when set. parseJson reads an absent key back as null.
            if (holdPoint != null) data.put("hold_point", holdPoint.toJson());
        } catch (JSONException e) {
            Logger.logError("PistolRifleTarget", "" + e, e);
        }
        return data;
    }

    /**
     * The largest rectangle's length in groups, times the ratio of start width to end width. For
     * example, a length of 100 on the bmod target gives 100 × 152 / 800 = 19.
     */
    public double getScale() {
        // First I need the largest group on the pistol range target
        LineSegment maxRect = groups.getLargestRect();
        double size = maxRect.getLength();
        // And I need the scale on the pistol range
        double targetScale = startPoint.width / endPoint.width;
        // Multiply
        return size * targetScale;
    }

    public RecoilShot lastShot()
    {
        if(shots.size() > 0) return shots.get(shots.size() - 1);
        return null;
    }

    /**
     * Order matters: the hold point is set before saving, and the store reloads and refreshes
     * afterward so it shows the saved hold point.
     */
    public void placeHold(SessionStore list, Point2 holdPoint)
    {
        setHoldPoint(holdPoint);
        list.saveTarget(this);
        list.loadTargets();
        list.refresh();
    }
}
