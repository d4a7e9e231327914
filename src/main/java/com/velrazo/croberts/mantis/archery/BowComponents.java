/*
 * Groups the four PartSpec entries that a Bow carries: draw, front, rear left and rear right.
 */
package com.velrazo.croberts.mantis.archery;

public class BowComponents {
	public PartSpec draw = new PartSpec("BASE");
	public PartSpec front = new PartSpec("FRONT");
	public PartSpec rearLeft = new PartSpec("REAR_LEFT");
	public PartSpec rearRight = new PartSpec("REAR_RIGHT");
}
