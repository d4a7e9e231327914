/*
 * Stores a list of nullable floats with a running minimum and maximum. Nulls are kept as
 * placeholders but ignored for the bounds, and turning tracking off stops bound updates while
 * values are still stored.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import java.util.ArrayList;

public class ValueSeries {

	public ArrayList<Float> values = new ArrayList<Float>();
	public Float min;
	public Float max;
	
	private boolean tracking = true;
	
	public ValueSeries() {
		
	}

	public void add(Float yaw) {
		values.add(yaw);
		
		if (yaw == null) {
			return;
		}
		
		if (!tracking) {
			return;
		}
		
		if (min == null || yaw < min) {
			min = yaw;
		}
		
		if (max == null || yaw > max) {
			max = yaw;
		}
	}
	
	/**
	 * Appends the difference between the last two entries of the given list, e.g. [1, 4, 6] gives
	 * 2; fewer than two entries, or a null among the last two, appends null so positions stay
	 * aligned with the source.
	 */
	public void addDelta(ArrayList<Float> values) {
		int i = values.size() - 1;
		
		if (i < 1) {
			add(null);
		} else {
			Float i1 = values.get(i);
			Float i2 = values.get(i - 1);
			
			if (i1 != null && i2 != null) {
				add(i1 - i2);
			} else {
				add(null);
			}
		} 
	}
	
	/**
	 * The recomputation covers every remaining value regardless of the tracking flag.
	 */
	public void trimFront(int i) {
		values = new ArrayList<Float>(values.subList(i, values.size()));
		
		min = null;
		max = null;
		
		// recompute min and max over the remaining values
		for (Float yaw : values) {
			if (yaw == null) {
				continue;
			}

			if (min == null || yaw < min) {
				min = yaw;
			}

			if (max == null || yaw > max) {
				max = yaw;
			}
		}
	}
	
	public void trimTo(int i) {
		values = new ArrayList<Float>(values.subList(0, i));
	}

	public Float get(int i) {
		return values.get(i);
	}
	
	/**
	 * Returns null both for an empty series and for a stored null.
	 */
	public Float last() {
		int i = values.size() - 1;
		
		if (i >= 0) {
			return values.get(i);
		}
		
		return null;
	}

	public void setTracking(boolean b) {
		tracking = b;
	}
}
