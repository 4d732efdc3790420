package thunderheadeng.geometry.objs;

import java.util.Arrays;

import javax.vecmath.Point3d;

/**
 * Helpers to read and build polygons.
 */
public final class PolyUtil {
	/** The points of one loop; closed repeats the first point at the end. */
	public static Point3d[] getLoop(IPolygon poly, int loop, boolean closed) {
		Point3d[] pts = poly.getLoopPoints(loop);
		if (closed && pts.length > 0) {
			pts = Arrays.copyOf(pts, pts.length + 1);
			pts[pts.length - 1] = pts[0];
		}
		return pts;
	}

	/** The points of every loop, the outer one first. */
	public static Point3d[][] getLoops(IPolygon poly, boolean closed) {
		Point3d[][] loops = new Point3d[poly.getLoopCount()][];
		for (int l = 0; l < loops.length; l++)
			loops[l] = getLoop(poly, l, closed);
		return loops;
	}

	/** A polygon of the loops, the outer one first. */
	public static IPolygon newPoly(Point3d[][] loops) {
		return new NGon(loops);
	}
}
