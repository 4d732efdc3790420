package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Search regions for finding occupants. */
public final class OccLocator {
	private OccLocator() {
	}

	/**
	 * An upright cylinder (centre c, squared radius r2, floor zMin, top zMax) cut by planes: a body's
	 * bounding box counts if it reaches into the cylinder and not wholly behind any plane.
	 */
	public static class Cyl implements ITest<AABox>, Serializable {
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
		public Containment test(AABox b) {
			if (b.max.z < zMin || b.min.z > zMax)
				return Containment.OUTSIDE;
			for (Plane3d pl : d_planes) {
				double maxSide = Double.NEGATIVE_INFINITY;
				for (int i = 0; i < 8; i++)
					maxSide = Math.max(maxSide, pl.dot(new Point3d((i & 1) == 0 ? b.min.x : b.max.x, (i & 2) == 0 ? b.min.y : b.max.y,
							(i & 4) == 0 ? b.min.z : b.max.z)));
				if (maxSide < 0)
					return Containment.OUTSIDE;
			}
			double nx = Math.max(b.min.x - c.x, Math.max(0, c.x - b.max.x)), ny = Math.max(b.min.y - c.y, Math.max(0, c.y - b.max.y));
			if (nx * nx + ny * ny > r2)
				return Containment.OUTSIDE;
			double fx = Math.max(Math.abs(b.min.x - c.x), Math.abs(b.max.x - c.x)), fy = Math.max(Math.abs(b.min.y - c.y), Math.abs(b.max.y - c.y));
			return fx * fx + fy * fy <= r2 && b.min.z >= zMin && b.max.z <= zMax ? Containment.INSIDE : Containment.INTERSECTING;
		}
	}

	/** The cylinder test (see {@link Cyl}). */
	public static ITest<AABox> testCyl(Point3d c, double r2, double zMin, double zMax, Plane3d[] planes) {
		return new Cyl(c, r2, zMin, zMax, planes);
	}
}
