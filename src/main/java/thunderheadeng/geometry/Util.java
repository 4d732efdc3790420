package thunderheadeng.geometry;

import java.util.Arrays;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Transform matrices, plane frames and small numeric helpers.
 */
public final class Util {
	/**
	 * The matrix from a plane's local frame to the world: local z is the plane normal, local x the
	 * world x axis (or y if the normal is along x) projected onto the plane, and the local origin the
	 * point of the plane nearest the world origin. A plane facing +z keeps world x and y.
	 */
	public static Matrix4d getLocalToWorldXform(Plane3d plane) {
		Vector3d n = new Vector3d(plane.x, plane.y, plane.z);
		double len = n.length();
		n.scale(1.0 / len);
		// This is world x minus its component along n.
		Vector3d ax = new Vector3d(1 - n.x * n.x, -n.x * n.y, -n.x * n.z);
		// When n is nearly along x, that projection vanishes, so world y is projected instead.
		if (ax.length() < 1e-6)
			ax.set(-n.y * n.x, 1 - n.y * n.y, -n.y * n.z);
		ax.normalize();
		Vector3d ay = new Vector3d();
		// n × ax makes (ax, ay, n) a right-handed frame.
		ay.cross(n, ax);
		// This is the plane's signed distance from the origin along n. For example, (0, 0, 2, -4)
		// gives d = 2 and a local origin at (0, 0, 2).
		double d = -plane.w / len;
		return new Matrix4d(ax.x, ay.x, n.x, n.x * d,
				ax.y, ay.y, n.y, n.y * d,
				ax.z, ay.z, n.z, n.z * d,
				0, 0, 0, 1);
	}

	/** The inverse of {@link #getLocalToWorldXform(Plane3d)}: local z is the distance above the plane. */
	public static Matrix4d getWorldToLocalXform(Plane3d plane) {
		Matrix4d m = getLocalToWorldXform(plane);
		m.invert();
		return m;
	}

	/** The plane that a local-to-world transform puts the local xy plane on. */
	public static Plane3d getPlane(Matrix4d localToWorld) {
		// The local z = 0 plane is carried into the world by the transform.
		return new Plane3d(0, 0, 1, 0).transformBy(localToWorld);
	}

	/** A scaling matrix. */
	public static Matrix4d scaleMat(double x, double y, double z) {
		return new Matrix4d(x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1);
	}

	/** A translation matrix. */
	public static Matrix4d translateMat(double x, double y, double z) {
		return new Matrix4d(1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1);
	}

	/** A rotation by angle (radians) about the axis (ax, ay, az). */
	public static Matrix4d rotMat(double ax, double ay, double az, double angle) {
		Matrix4d m = new Matrix4d();
		m.set(new AxisAngle4d(ax, ay, az, angle));
		return m;
	}

	/** A sorted copy of the values. */
	public static double[] rectify(double[] vals) {
		// The array is cloned so the caller's array is left unsorted.
		double[] r = vals.clone();
		Arrays.sort(r);
		return r;
	}

	/** t clamped to [min, max]. */
	public static double clampT(double t, double min, double max) {
		return Math.max(min, Math.min(max, t));
	}

	/**
	 * The Newell normal of a polygon (not normalized; its length is twice the area): it sees the
	 * points counter-clockwise.
	 */
	public static Vector3d newellNormal(Point3d... pts) {
		Vector3d n = new Vector3d();
		for (int i = 0; i < pts.length; i++) {
			// The modulo closes the polygon from the last point back to the first.
			Point3d a = pts[i], b = pts[(i + 1) % pts.length];
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}
}
