package thunderheadeng.geometry;

import javax.vecmath.Point2d;

/**
 * A 2D curve over the parameter range [0, 1].
 */
public interface IParametric2D {
	/** The point at parameter t. */
	Point2d get(double t);
}
