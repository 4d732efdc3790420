package thunderheadeng.delaunay;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

/**
 * The points of a 2D Delaunay mesh, numbered in the order added.
 */
public class Mesh {
	private final List<Point2d> d_points = new ArrayList<>();

	/** Adds a point and returns its number. */
	public int addPoint(double x, double y) {
		d_points.add(new Point2d(x, y));
		return d_points.size() - 1;
	}
}
