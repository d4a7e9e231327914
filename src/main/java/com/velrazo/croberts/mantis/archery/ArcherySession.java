/*
 * Archery-specific session that keeps a bow id and reads target settings (distance, type, width,
 * height) from the extras JSON. buildTarget turns those settings into a TargetFace taken from a
 * preset, and projectPoint maps a point against that face. bow_id is carried through JSON,
 * database cursor and ContentValues in step with the base Session.
 */
package com.velrazo.croberts.mantis.archery;

import android.content.ContentValues;
import android.database.Cursor;

import com.velrazo.croberts.mantis.session.FrameSize;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ArcherySession extends Session {

  private String logTag = "ArcherySession";

  public String bowId = null;

  @Override
  public JSONObject toJson() {
      // bow_id is written only when set, so sessions without a bow keep the base JSON unchanged.
      JSONObject obj = super.toJson();
      try {
          if(bowId != null) obj.put("bow_id", bowId);
      } catch (JSONException e) {
          Logger.logError(logTag, "" + e, e);
      }
      return obj;
  }
  public Point2 projectPoint(Point2 point, float f, float fMax, TargetFace target) {
    // The target's width and height plus f and fMax are handed to PointScaler, and unscale maps
    // the point back through them.
    PointScaler scaler = new PointScaler();

    scaler.dimD = target.size.width;
    scaler.dimC = target.size.height;
    scaler.dimB = f;
    scaler.dimA = fMax;

    return scaler.unscale(point);
  }

  /**
   * Rounds can be removed only while the session has not been saved yet.
   */
  public boolean isEditable() {
    return sessionId == 0;
  }

  public int getDistance() {
    // optInt yields 0 when the key is missing, which buildTarget treats as "no distance".
    return extras.optInt("distance");
  }

  public TargetFace buildTarget() {
      int yards = getDistance();
      int targetWidth = getTargetWidth();
      int targetHeight = getTargetHeight();

      // The preset is chosen by the stored target type; the optional overrides below are then
      // applied to that preset object in place.
      TargetFace preset = TargetPresets.findPreset(getTargetType());

      // Distance is applied only when positive. The size is replaced only when both sides are
      // positive, so width 80 with height 0 keeps the preset's size.
      if (yards > 0) {
          preset.setMaxScore(yards);
      }
      if (targetHeight > 0 && targetWidth > 0) {
          preset.baseSize = new FrameSize(targetWidth, targetHeight);
      }
      return preset;
  }

  public int getTargetHeight() {
      return extras.optInt("target_height");
  }

  public String getTargetType() {
      return extras.optString("target_type");
  }


  @Override
  public void computeAverage() {
      float count = 0;
      float sum = 0;
      float points;
      float avg = 0;
      // Averages only positive scores, so zero-scored shots don't pull the mean down. For example,
      // scores 8, 0 and 10 give 18/2 = 9. With no positive score the average is 0.
      for(Shot e : getShots()) {
          points = e.score;
          if (points > 0) {
              sum += points;
              count++;
          }
      }
      if (count > 0) avg = (sum/count);
      this.averageScore = avg;
  }

  public int getTargetWidth() {
      return extras.optInt("target_width");
  }

  @Override
  public void readCursor(Cursor c) {
      super.readCursor(c);
      bowId = c.getString(c.getColumnIndex("bow_id"));
  }

  @Override
  public void fromJson(JSONObject json) throws JSONException {
      super.fromJson(json);
      // Falls back to null so a missing key leaves no bow set, rather than an empty id.
      this.bowId = json.optString("bow_id", null);
  }

  @Override
  protected ContentValues toValues() {
      ContentValues s = super.toValues();
      // The column is left out of the values when no bow is set.
      if(bowId != null) s.put("bow_id", bowId);
      return s;
  }

}
