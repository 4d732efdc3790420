package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * A 3D curve over the parameter range [0, 1].
 */
public interface IParametric3D {
	/** Whether the curve is a straight segment. */
	boolean isLinear();

	/** The point at parameter t. */
	Point3d get(double t);

	/**
	 * The curve in the local xy coordinates of a plane.
	 * @param wlXform the plane's world-to-local transform, or null to compute it
	 */
	IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform);
}
