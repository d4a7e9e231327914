/*
 * Plain holder for a length and a weight, both starting at 0.0.
 */
package com.velrazo.croberts.mantis.archery;

public class PartSpec {
	public double length;

	public double weight;

	public PartSpec(String deviceType){
	}
}
