package thunderheadeng.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A straight curve from p1 to p2.
 */
public class LineSeg implements ICurve, Serializable {
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	/** The segment between copies of the points. */
	public LineSeg(Point3d p1, Point3d p2) {
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
	}

	/** The segment's length. */
	public double length() {
		return p1.distance(p2);
	}

	@Override
	public Mesh getSegments(double err) {
		return new Mesh(Mesh.LINES, new Point3d[] { p1, p2 }, new int[] { 0, 1 });
	}
}
