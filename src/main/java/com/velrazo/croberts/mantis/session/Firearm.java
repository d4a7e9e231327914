/*
 * Maps a firearm to rows of the "firearms" table through DatabaseCore and to a flat JSON form.
 * findById and saveOrUpdate read rows by id or by make, model and caliber, while insertRecord and
 * setArsenal write them. toJson and the two JSON constructors use the same keys, so toString
 * output can be passed back to the String constructor. databaseId is -1 until a row is found or
 * inserted.
 */
package com.velrazo.croberts.mantis.session;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velrazo.croberts.mantis.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Firearm {

  public String make = "";
  public String model = "";
  public String caliber = "";
  /**
   * -1 marks an object with no matching row; setArsenal on such an object matches no row.
   */
  public int databaseId = -1;
  public int gunType;
  public boolean arsenal;

  public Firearm() {
  }

  /**
   * Returns null when no row has this id, or when reading the row throws IllegalStateException,
   * which is logged. The cursor is closed in both cases.
   */
  public static Firearm findById(int id) {
    DatabaseCore db = DatabaseCore.getInstance();
    SQLiteDatabase database = db.getReadableDatabase();
    Cursor cont = database.query("firearms", null, "id=" + id, null, null, null, null);
    Firearm gun = null;
    try {
      if (cont.moveToFirst()) {
        gun = new Firearm();
        gun.databaseId = cont.getInt(cont.getColumnIndex("id"));
        gun.make = cont.getString(cont.getColumnIndex("make"));
        gun.model = cont.getString(cont.getColumnIndex("model"));
        gun.caliber = cont.getString(cont.getColumnIndex("caliber"));
        gun.gunType = cont.getInt(cont.getColumnIndex("gun_type"));
        String name = cont.getString(cont.getColumnIndex("extra"));
      }
    } catch (IllegalStateException e) {
      Logger.logError("Firearm", "" + e, e);
    }
    cont.close();
    return gun;
  }

  public void setArsenal(boolean val) {
    SQLiteDatabase database = DatabaseCore.getInstance().getWritableDatabase();
    ContentValues cv = new ContentValues();
    // The boolean is stored through ContentValues, which writes it as SQLite's integer form.
    cv.put("arsenal", Boolean.valueOf(val));
    database.update("firearms", cv, "id=" + databaseId, null);
  }

  public String getDisplayName() {
    String name = make + " " + model;
    // For example, make "Glock", model "19" and caliber "9mm" give "Glock 19, 9mm", while an empty
    // or null caliber leaves just "Glock 19". make and model are joined even if empty.
    if (caliber != null && caliber.length() > 0) {
      name += ", " + caliber;
    }
    return name;
  }

  /**
   * Removes double quotes from the three text fields before looking up an existing row with the
   * same make, model and caliber. If a row exists, the object takes its id and that row is marked
   * as in the arsenal. Otherwise a new row is inserted as user-added. The three fields must be
   * non-null, or replaceAll throws.
   */
  public void saveOrUpdate() {
    SQLiteDatabase database = DatabaseCore.getInstance().getReadableDatabase();
    make = make.replaceAll("\"", "");
    model = model.replaceAll("\"", "");
    caliber = caliber.replaceAll("\"", "");
    String qry = "make=? AND model=?";
    qry += " AND caliber=?";
    Cursor cont = database.query("firearms", new String[]{"id"}, qry, new String[]{make, model, caliber}, null, null, null);
    if (cont.moveToFirst()) {
      databaseId = cont.getInt(cont.getColumnIndex("id"));
      setArsenal(true);
    } else {
      // The new row takes the current arsenal field, which is not forced to true as in the match
      // branch.
      insertRecord(database, true);
    }
    cont.close();
  }

  public void insertRecord(SQLiteDatabase database, boolean userAdded) {
    ContentValues cv = new ContentValues();
    make = make.replaceAll("\"", "");
    model = model.replaceAll("\"", "");
    caliber = caliber.replaceAll("\"", "");
    cv.put("make", make);
    cv.put("model", model);
    cv.put("caliber", caliber);
    cv.put("user_added", Boolean.valueOf(userAdded));
    cv.put("gun_type", gunType);
    cv.put("arsenal", Boolean.valueOf(arsenal));
    // SQLiteDatabase.insert returns -1 on failure, which leaves databaseId at the same "no row"
    // marker.
    databaseId = ((int) database.insert("firearms", null, cv));
  }

  JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("make", make);
      json.put("model", model);
      json.put("caliber", caliber);
      json.put("id", databaseId);
      json.put("gun_type", gunType);
      json.put("arsenal", arsenal);
    } catch (JSONException ex) {
      Log.i("chase", "Firearm: toJsonObjDidn't work - ", ex);
    }
    return json;
  }

  @Override
  public String toString() {
    return toJson().toString();
  }

  /**
   * The literal "ALL" yields a firearm with empty text fields and id -1. If JSON parsing fails,
   * fields read before the failure keep their parsed values and the rest keep their defaults.
   */
  public Firearm(String str) {
    if (str.equals("ALL")) {
      return;
    }
    try {
      JSONObject obj = new JSONObject(str);
      make = obj.getString("make");
      model = obj.getString("model");
      caliber = obj.getString("caliber");
      databaseId = obj.optInt("id", -1);
      gunType = obj.optInt("gun_type");
      arsenal = obj.optBoolean("arsenal");
    } catch (JSONException ex) {
      Log.i("chase", "Firearm: to object from string didn't work", ex);
    }
  }

  /**
   * make, model and caliber are required (getString throws when they are absent), while id falls
   * back to -1 and gun_type and arsenal fall back to 0 and false.
   */
  public Firearm(JSONObject json) {
    try {
      make = json.getString("make");
      model = json.getString("model");
      caliber = json.getString("caliber");
      databaseId = json.optInt("id", -1);
      gunType = json.optInt("gun_type");
      arsenal = json.optBoolean("arsenal");
    } catch (JSONException ex) {
      Log.i("chase", "Firearm: from json didn't work", ex);
    }
  }

}
