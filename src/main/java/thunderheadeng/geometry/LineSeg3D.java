package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * A 3D line segment from p1 (t = 0) to p2 (t = 1).
 */
public class LineSeg3D implements IParametric3D, Serializable {
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	/** The segment between copies of the points. */
	public LineSeg3D(Point3d p1, Point3d p2) {
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
	}

	@Override
	public boolean isLinear() {
		return true;
	}

	@Override
	public Point3d get(double t) {
		Point3d p = new Point3d();
		p.interpolate(p1, p2, t);
		return p;
	}

	@Override
	public IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform) {
		Matrix4d m = wlXform != null ? wlXform : Util.getWorldToLocalXform(plane);
		Point3d a = new Point3d(p1), b = new Point3d(p2);
		m.transform(a);
		m.transform(b);
		return new LineSeg2D(new Point2d(a.x, a.y), new Point2d(b.x, b.y));
	}
}
