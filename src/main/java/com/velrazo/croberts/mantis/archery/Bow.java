/*
 * Describes a bow by type, make, model and four PartSpec length and weight pairs, built either
 * from a string of fields joined by "__" (parse) or from a JSON object (fromJson). key() joins
 * type, make and model with the same separator, which matches the first three fields of the parse
 * format. BowArsenal compares these keys to decide whether two bows are the same.
 */
package com.velrazo.croberts.mantis.archery;

import org.json.JSONObject;

public class Bow extends BowComponents {
	/**
	 * Kept when neither factory sets it; fromJson's optInt gives 0 instead when "type" is missing.
	 */
	private int type = 4;
	public String make = "";
	public String model = "";
	/**
	 * Set by BowArsenal from the sessions table; stays 0 for bows read from JSON.
	 */
	public int sessionCount = 0;
	public String name = "";

	public Bow(){
		super();
	}

	/**
	 * Decodes fields joined by "__": type, make, model, three unused values, then length and
	 * weight for draw, front, rear left and rear right. Null input or a string with fewer than
	 * fourteen fields gives null. Integer.valueOf and Double.valueOf throw NumberFormatException on a non-numeric
	 * field.
	 */
	public static Bow parse(String encoded) {
		if (encoded == null) {
			return null;
		}

		String[] parts = encoded.split("__");
		if (parts.length < 14) {
			return null;
		}

		Bow bow = new Bow();

		// Set the bow type
		bow.type = Integer.valueOf(parts[0]);

		bow.make = parts[1];
		bow.model = parts[2];

		// Parsed but not stored
		double dLoopLength = Double.valueOf(parts[3]);
		double holdingWeight = Double.valueOf(parts[4]);
		double peepHeight = Double.valueOf(parts[5]);

		bow.draw.length = Double.valueOf(parts[6]);
		bow.draw.weight = Double.valueOf(parts[7]);

		bow.front.length = Double.valueOf(parts[8]);
		bow.front.weight = Double.valueOf(parts[9]);

		bow.rearLeft.length = Double.valueOf(parts[10]);
		bow.rearLeft.weight = Double.valueOf(parts[11]);

		bow.rearRight.length = Double.valueOf(parts[12]);
		bow.rearRight.weight = Double.valueOf(parts[13]);

		return bow;
	}

	public static Bow fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		Bow bow = new Bow();

		// optInt and optString give 0 and an empty string for missing keys, and optDouble gives
		// NaN, so missing fields never throw.
		bow.type = json.optInt("type");
		bow.name = json.optString("name");
		bow.make = json.optString("make");
		bow.model = json.optString("model");

		// Read but not stored
		double dLoopLength = json.optDouble("d_loop_length");
		double holdingWeight = json.optDouble("holding_weight");
		double peepHeight = json.optDouble("peep_height");

		JSONObject draw = json.optJSONObject("draw");
		// A missing sub-object leaves that PartSpec at its default 0.0 values.
		if (draw != null) {
			bow.draw.length = draw.optDouble("length");
			bow.draw.weight = draw.optDouble("weight");
		}

		JSONObject front = json.optJSONObject("front_stabilizer");
		if (front != null) {
			bow.front.length = front.optDouble("length");
			bow.front.weight = front.optDouble("weight");
		}

		JSONObject rearLeft = json.optJSONObject("rear_left_stabilizer");
		if (rearLeft != null) {
			bow.rearLeft.length = rearLeft.optDouble("length");
			bow.rearLeft.weight = rearLeft.optDouble("weight");
		}

		JSONObject rearRight = json.optJSONObject("rear_right_stabilizer");
		if (rearRight != null) {
			bow.rearRight.length = rearRight.optDouble("length");
			bow.rearRight.weight = rearRight.optDouble("weight");
		}

		return bow;
	}

	public String key() {
		return type + "__" + make + "__" + model;
	}

	@Override
	public String toString() {
		// name stays empty for bows from parse, so those fall through to make and model.
		if (!name.isEmpty()) {
			return "Bow: " + name;
		} else if (make != null && model != null) {
			return "Bow: " + make + " " + model;
		} else if (make != null) {
			return "Bow: " + make;
		} else if (model != null) {
			return "Bow: " + model;
		} else {
			return "";
		}
	}
}
