package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

/** A point whose coordinates carry a length unit. */
public class UnitPoint3D implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double d_x, d_y, d_z;
	private final Unit d_unit;

	/** The point (x, y, z) in {@code unit}. */
	public UnitPoint3D(double x, double y, double z, Unit unit) {
		d_x = x;
		d_y = y;
		d_z = z;
		d_unit = unit;
	}

	/** The coordinates in {@code unit}. */
	public Point3d getValue(Unit unit) {
		return new Point3d(new UnitDouble(d_x, d_unit).get(unit), new UnitDouble(d_y, d_unit).get(unit),
			new UnitDouble(d_z, d_unit).get(unit));
	}
}
