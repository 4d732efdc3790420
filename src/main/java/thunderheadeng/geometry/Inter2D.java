package thunderheadeng.geometry;

/** Plan (2D) proximity of points and segments. */
public final class Inter2D {
	/** The parameter in [0, 1] of the point of segment (x1,y1)-(x2,y2) nearest (px,py). */
	public static double nearestTOnLineSeg(double px, double py, double x1, double y1, double x2, double y2) {
		double dx = x2 - x1, dy = y2 - y1, l2 = dx * dx + dy * dy;
		return l2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / l2));
	}

	/** The squared distance from (px,py) to segment (x1,y1)-(x2,y2). */
	public static double distSqToNearestPtOnLineSeg(double x1, double y1, double x2, double y2, double px, double py) {
		double t = nearestTOnLineSeg(px, py, x1, y1, x2, y2);
		double qx = x1 + t * (x2 - x1) - px, qy = y1 + t * (y2 - y1) - py;
		return qx * qx + qy * qy;
	}
}
