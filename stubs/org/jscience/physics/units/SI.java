/*
 * Stand-in for the JScience 3 unit API (org.jscience.physics.units): the SI units the project uses.
 */
package org.jscience.physics.units;

/** SI units. */
public final class SI {
	public static final Unit METER = Unit.base("m", 0);
	public static final Unit SECOND = Unit.base("s", 1);
	public static final Unit RADIAN = Unit.base("rad", 3);

	/** The unit one hundredth of the given unit. */
	public static Unit CENTI(Unit u) {
		return u.scaled("c" + u, 0.01);
	}
}
