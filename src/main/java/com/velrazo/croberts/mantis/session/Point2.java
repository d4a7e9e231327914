/*
 * A mutable 2D point with float coordinates and a color resource id that defaults to gray. It
 * converts to and from a JSON object with "x" and "y" keys; the color is not written to JSON.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Point2
{
    public float x;
    public float y;
    public Integer color;

    public Point2(float _x, float _y)
    { x = _x; y = _y; color = R.color.gray; }

    public Point2(double _x, double _y)
    { x = (float)_x; y = (float)_y; color = R.color.gray; }

    /**
     * Null input gives null; a missing key reads as NaN through optDouble.
     */
    public static Point2 fromJson(JSONObject data)
    {
        if(data == null) return null;
        return new Point2((float)data.optDouble("x"), (float)data.optDouble("y"));
    }

    /**
     * Zero is treated as no color and maps back to the gray resource.
     */
    public void setColor(int value)
    {
        if( value == 0 ) {
            this.color = R.color.gray;
        }
        else
        {
            this.color = value;
        }
    }

    public JSONObject toJson()
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put("x", x);
            data.put("y", y);
        }
        catch (JSONException e)
        {
            Logger.logError("Point", "" + e, e);
        }
        return data;
    }

    @Override
    public String toString()
    {
        return x + ", " + y;
    }
}
