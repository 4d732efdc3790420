package thunderheadeng.geometry.objs;

/**
 * A face lying in one plane.
 */
public interface IPlanarFace extends IFace {
	/** The face as a polygon, its curved edges within err. */
	IPolygon toPoly(double err);
}
