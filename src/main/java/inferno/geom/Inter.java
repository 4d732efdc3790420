package inferno.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

/** Geometric operations of the simulator. */
public final class Inter {
	private Inter() {
	}

	/** Rotates {@code t} in the XY plane by {@code angle} radians (counter-clockwise) about {@code origin}; z is kept. */
	public static void rotateTuple2D(Tuple3d t, double angle, Point3d origin) {
		double c = Math.cos(angle), s = Math.sin(angle);
		double x = t.x - origin.x, y = t.y - origin.y;
		t.x = origin.x + c * x - s * y;
		t.y = origin.y + s * x + c * y;
	}
}
