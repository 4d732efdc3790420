package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A plane x*px + y*py + z*pz + w = 0. Planes built from points have a unit normal.
 */
public class Plane3d implements Serializable {
	private static final long serialVersionUID = 1L;

	public double x, y, z, w;

	/** The plane with the given coefficients. */
	public Plane3d(double x, double y, double z, double w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	/**
	 * The plane through the points (a polygon in order), with the unit normal that sees them
	 * counter-clockwise if ccw, clockwise otherwise. Degenerate points give a zero normal.
	 */
	public Plane3d(boolean ccw, Point3d... pts) {
		Vector3d n = Util.newellNormal(pts);
		if (n.lengthSquared() > 0)
			n.normalize();
		if (!ccw)
			n.negate();
		Point3d c = new Point3d();
		for (Point3d p : pts)
			c.add(p);
		c.scale(1.0 / Math.max(1, pts.length));
		x = n.x;
		y = n.y;
		z = n.z;
		w = -n.dot(new Vector3d(c));
	}

	/** The plane moved by the point transform m, with a unit normal. */
	public Plane3d transformBy(Matrix4d m) {
		Matrix4d inv = new Matrix4d(m);
		inv.invert();
		double nx = x * inv.m00 + y * inv.m10 + z * inv.m20 + w * inv.m30;
		double ny = x * inv.m01 + y * inv.m11 + z * inv.m21 + w * inv.m31;
		double nz = x * inv.m02 + y * inv.m12 + z * inv.m22 + w * inv.m32;
		double nw = x * inv.m03 + y * inv.m13 + z * inv.m23 + w * inv.m33;
		double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
		return new Plane3d(nx / len, ny / len, nz / len, nw / len);
	}

	@Override
	public String toString() {
		return "Plane3d(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
}
