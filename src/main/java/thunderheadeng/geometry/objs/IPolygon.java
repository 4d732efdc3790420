package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;

/**
 * A planar polygon: an outer loop of points (loop 0) and hole loops.
 */
public interface IPolygon extends IPlanarFace {
	/** The plane whose normal sees the outer loop counter-clockwise (ccw) or clockwise. */
	Plane3d getPlane(boolean ccw);

	/** The number of loops. */
	int getLoopCount();

	/** The points of a loop, not repeating the first one. */
	Point3d[] getLoopPoints(int loop);
}
