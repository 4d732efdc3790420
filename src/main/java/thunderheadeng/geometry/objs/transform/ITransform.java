package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Point3d;

/**
 * A transform of 3D points.
 */
public interface ITransform {
	/** Moves the point in place. */
	void transform(Point3d p);

	/** A serializable record of the transform. */
	TransformInfo getInfo();
}
