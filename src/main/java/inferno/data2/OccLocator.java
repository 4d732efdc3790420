package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Search regions for finding occupants. */
public final class OccLocator {
	private OccLocator() {
	}

	/**
	 * An upright cylinder (centre c, squared radius r2, floor zMin, top zMax) cut by planes: a body
	 * counts if it reaches into the cylinder and lies on the positive side of every plane.
	 */
	public static class Cyl implements ITest, Serializable {
		private static final long serialVersionUID = 1L;
		public final Point3d c;
		public final double r2, zMin, zMax;
		private final Plane3d[] d_planes;

		Cyl(Point3d c, double r2, double zMin, double zMax, Plane3d[] planes) {
			this.c = new Point3d(c);
			this.r2 = r2;
			this.zMin = zMin;
			this.zMax = zMax;
			d_planes = planes;
		}

		@Override
		public Containment test(Point3d p, double r) {
			if (p.z < zMin - 1.0 || p.z > zMax)
				return Containment.OUTSIDE;
			for (Plane3d pl : d_planes)
				if (pl.x * p.x + pl.y * p.y + pl.z * p.z + pl.w < -r)
					return Containment.OUTSIDE;
			double d = Math.hypot(p.x - c.x, p.y - c.y), R = Math.sqrt(r2);
			if (d - r > R)
				return Containment.OUTSIDE;
			return d + r <= R ? Containment.INSIDE : Containment.INTERSECTS;
		}
	}

	/** The cylinder test (see {@link Cyl}). */
	public static ITest testCyl(Point3d c, double r2, double zMin, double zMax, Plane3d[] planes) {
		return new Cyl(c, r2, zMin, zMax, planes);
	}
}
