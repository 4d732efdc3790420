package thunderheadeng.geometry;

import javax.vecmath.Point2d;

/**
 * A 2D line segment from p1 (t = 0) to p2 (t = 1).
 */
public class LineSeg2D implements IParametric2D {
	public final Point2d p1, p2;

	/** The segment between copies of the points. */
	public LineSeg2D(Point2d p1, Point2d p2) {
		this.p1 = new Point2d(p1);
		this.p2 = new Point2d(p2);
	}

	@Override
	public Point2d get(double t) {
		Point2d p = new Point2d();
		p.interpolate(p1, p2, t);
		return p;
	}
}
