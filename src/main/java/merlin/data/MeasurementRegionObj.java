package merlin.data;

import javax.vecmath.Point3d;

/** A measurement region where the simulator records density. */
public class MeasurementRegionObj extends NamedObj {
	static final long serialVersionUID = 1L;

	private Point3d[] d_corners;

	/** A region over the box with opposite corners c1 and c2. */
	public MeasurementRegionObj(String name, Point3d c1, Point3d c2) {
		super(name);
		d_corners = new Point3d[] { new Point3d(c1), new Point3d(c2) };
	}

	/** Opposite corners of the region's box, or null if it has none yet. */
	public Point3d[] getCorners() {
		return d_corners == null ? null : new Point3d[] { new Point3d(d_corners[0]), new Point3d(d_corners[1]) };
	}
}
