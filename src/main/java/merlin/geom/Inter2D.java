package merlin.geom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import thunderheadeng.geometry.IParametric2D;

/**
 * 2D intersections of lines with polygons.
 */
public class Inter2D {
	/**
	 * The parameter intervals {t0, t1} of the line p + t * dir that lie inside a polygon given by
	 * its boundary curves (their chords; holes included, even-odd rule), in increasing t.
	 * Intervals no longer than tol are left out.
	 */
	public static List<double[]> trimLineToPoly(List<? extends IParametric2D> poly, Point2d p,
			Vector2d dir, double tol) {
		List<Double> ts = new ArrayList<>();
		for (IParametric2D c : poly) {
			Point2d a = c.get(0), b = c.get(1);
			double sa = dir.x * (a.y - p.y) - dir.y * (a.x - p.x);
			double sb = dir.x * (b.y - p.y) - dir.y * (b.x - p.x);
			if ((sa > 0) == (sb > 0))
				continue;
			double u = sa / (sa - sb);
			double x = a.x + (b.x - a.x) * u - p.x, y = a.y + (b.y - a.y) * u - p.y;
			ts.add((x * dir.x + y * dir.y) / dir.lengthSquared());
		}
		Collections.sort(ts);
		List<double[]> out = new ArrayList<>();
		for (int m = 0; m + 1 < ts.size(); m += 2)
			if (ts.get(m + 1) - ts.get(m) > tol)
				out.add(new double[] { ts.get(m), ts.get(m + 1) });
		return out;
	}
}
