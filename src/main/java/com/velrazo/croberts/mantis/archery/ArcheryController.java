/*
 * Keeps one shared archery state: the active ArcherySession, the selected round (currentEnd), and
 * the ArcheryListener objects to notify when the selection changes. setSession picks the session
 * and selects its last shot. loadRound removes a round and falls back to the last remaining one.
 * finishRound stores a land point on the selected round, then recomputes the session totals from
 * each shot's extras and writes the row. getRoundCount and getTarget cope with no session; the
 * other session accessors expect setSession to have run first.
 */
package com.velrazo.croberts.mantis.archery;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;

public class ArcheryController {

  /**
   * Created lazily by getInstance, but the public constructor still allows other, separate
   * instances.
   */
  private static ArcheryController instance;

  private String logTag = "ArcheryController";

  private ArcherySession session;
  private ArcheryShotAnalyzer currentEnd;
  private ArrayList<ArcheryListener> listeners;

  public static float defaultScale = 0.05f;

  public boolean isNewSession = true;


  public static ArcheryController getInstance() {
    if(instance == null) {
      instance = new ArcheryController();
    }
    return instance;
  }

  /**
   * Training types 4 to 7 count as target types. When AppConfig.forceTargetTypes is set, every
   * type does.
   */
  public static boolean isTargetType(int trainingType) {
    if(AppConfig.forceTargetTypes) {
      return true;
    }
    switch (trainingType) {
      case 4:
      case 5:
      case 6:
      case 7:
        return true;
    }
    return false;
  }

  public ArcheryController() {
    listeners = new ArrayList<>();
  }


  public void addListener(ArcheryListener listener) {
    listeners.add(listener);
  }

  /**
   * Remove a round and recalculate the active round
   */
  public void loadRound(ArcheryShotAnalyzer round) {
    session.removeShot(round);

    currentEnd = getLastRound();

    for(ArcheryListener listener : listeners) {
      listener.onRoundSelected(currentEnd, false);
      listener.onRoundCleared();
    }
  }

  public ArcheryShotAnalyzer getLastRound() {
      // The cast assumes every shot held by an archery session is an ArcheryShotAnalyzer.
      return (ArcheryShotAnalyzer)session.getLastShot();
  }

  public ArcheryShotAnalyzer getSelectedRound() {
    return currentEnd;
  }

  /**
   * Return the selected round index
   */
  public int getSelectedIndex() {
    // Linear search using equals. Returns -1 when nothing is selected or the selected round is no
    // longer in the session.
    if(currentEnd != null) {
      for(int i=0; i<session.getShots().size(); i++) {
        ArcheryShotAnalyzer round = (ArcheryShotAnalyzer)session.getShots().get(i);
        if(round.equals(currentEnd)) return i;
      }
    }
    return -1;
  }
  public ArcherySession getSession() {
    return session;
  }

  public ArcheryShotAnalyzer getRoundAt(int index) {
    return (ArcheryShotAnalyzer)session.getShots().get(index);
  }

  public int getRoundCount() {
    if(session==null) return 0;
    return session.getShots().size();
  }

  public TargetFace getTarget() {
    // With no session yet, a default preset stands in so callers always get a target.
    if(session == null) return TargetPresets.getDefaultPreset();
    return session.buildTarget();
  }

  public void removeListener(ArcheryListener listener) {
    listeners.remove(listener);
  }

  /**
   * Save the land point of the selected round and update the session totals
   */
  public void finishRound(Point2 landPoint) {
    // Does nothing when no round is selected.
    if(currentEnd != null) {
      currentEnd.saveLandPoint(session, landPoint);

      int total = 0;
      int totalX = 0;
      int arrowCount = 0;
      for(Shot shot : session.getShots()) {
        // Only shots with a target_score of zero or more are counted, since -1 is the default for
        // an unscored shot. For example, scores 9 and 10 plus one unscored shot give total 19 and
        // 2 arrows.
        int points = shot.extras.optInt("target_score", -1);
        if(points >= 0) {
          arrowCount++;
          total += points;
          // Either spelling of the X flag adds to the X count.
          if(shot.extras.optBoolean("target_x") || shot.extras.optBoolean("target_X")) totalX++;
        }
      }

      // A JSONException is logged and any totals already put stay in extras; the row is written
      // anyway.
      try {
        session.extras.put("total_score", total);
        session.extras.put("total_arrows", arrowCount);
        session.extras.put("total_x", totalX);
      } catch (JSONException e) {
        Logger.logError(logTag, "" + e, e);
      }

      // save the updated json
      Logger.logDebug(logTag, "session extras: " + session.extras.toString());
      session.updateRow();
    }
  }
  public void selectRound(ArcheryShotAnalyzer round) {
    this.currentEnd = round;

    // Each listener is cleared and then given the new round, with modified always passed as false.
    for(ArcheryListener listener : listeners) {
      listener.onRoundCleared();
      listener.onRoundSelected(round, false);
    }
  }

  /**
   * Set a new active session
   */
  public void setSession(Session next) {
    ArcheryShotAnalyzer round;
    // Cleared first, so every path below either selects a round again or leaves none selected.
    currentEnd = null;

    if(next == null) {
      Logger.logDebug(logTag, "TRAINING session");
      // With no session given, the one held by DataController is used.
      session = (ArcherySession) DataController.getInstance().session;
    } else {
      // Re-setting the same session only reselects its last shot, and skips the modified and
      // isNewSession resets below.
      if(next.equals(session)) {
        Logger.logDebug(logTag, "Already the same!");
        this.selectRound((ArcheryShotAnalyzer)next.getLastShot());
        return;
      } else {
        Logger.logDebug(logTag, "Change! " + next.sessionId + " session");
        session = (ArcherySession)next;
      }
    }
    // Guarantees a non-null session from here on, even when DataController had none.
    if(session==null) session = new ArcherySession();

    modified = false;
    // A sessionId of 0 marks a session not yet saved, the same test ArcherySession.isEditable
    // uses.
    isNewSession = session.sessionId == 0;

    round = (ArcheryShotAnalyzer) session.getLastShot();
    this.selectRound(round);
  }
  /**
   * Reset to false by setSession when the session really changes.
   */
  public boolean modified = false;

  /**
   * Callers register through addListener to follow selection changes.
   */
  public interface ArcheryListener {
    void onRoundSelected(ArcheryShotAnalyzer round, boolean modified);
    void onRoundCleared();
  }

}
