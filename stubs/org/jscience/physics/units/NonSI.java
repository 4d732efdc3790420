/*
 * Stand-in for the JScience 3 unit API (org.jscience.physics.units): the non-SI units the project uses.
 */
package org.jscience.physics.units;

/** Units outside the SI. */
public final class NonSI {
	public static final Unit FOOT = SI.METER.scaled("ft", 0.3048);
	public static final Unit PERCENT = Unit.ONE.scaled("%", 0.01);
}
