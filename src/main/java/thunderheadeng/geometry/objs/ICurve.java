package thunderheadeng.geometry.objs;

/**
 * A 3D curve.
 */
public interface ICurve {
	/** The curve as line segments within err of it. */
	Mesh getSegments(double err);
}
