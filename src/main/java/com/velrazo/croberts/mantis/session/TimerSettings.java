/*
 * A settings variant that, after the shared preferences load, fixes gun type 3 and bullseye mode
 * and reads maxRounds from the TIME_BEFORE_SHOT preference, defaulting to 6. applyHandicap stamps
 * a shotgun session with the selected sport and, for sport 6, stores the handicap in its extras.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.model.shotgun.ShotgunSession;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSettings;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerSettings extends ShooterSettings {
    @Override
    public void loadPreferences()
    {
        super.loadPreferences();
        this.gunType = 3;
        this.bullseye = true;
        this.maxRounds = Prefs.getInt("TIME_BEFORE_SHOT", 6);
    }

    public void applyHandicap(Session s)
    {
        // Null and non-shotgun sessions are left unchanged.
        if (s == null) return;
        if (!(s instanceof ShotgunSession)) return;
        ShotgunSession shotgunSession = (ShotgunSession) s;
        shotgunSession.sportType = ShotgunSettings.getInstance().getSport();
        // Handle sports with a handicap
        if (shotgunSession.sportType == 6) {
            try {
                JSONObject extras = shotgunSession.extras;
                extras.put("handicap", ShotgunSettings.getInstance().getHandicap());
            } catch (JSONException e) {
                Logger.logError("Settings", "" + e, e);
            }
        }
    }
}
