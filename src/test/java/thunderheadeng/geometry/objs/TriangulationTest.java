package thunderheadeng.geometry.objs;

import static org.junit.Assert.*;

import javax.vecmath.Point3d;

import org.junit.Test;

public class TriangulationTest {
	private static Point3d[] rect(double x0, double y0, double x1, double y1) {
		return new Point3d[] { new Point3d(x0, y0, 1), new Point3d(x1, y0, 1), new Point3d(x1, y1, 1), new Point3d(x0, y1, 1) };
	}

	/** Sum of the triangles' areas seen from +z; each must be counter-clockwise like the outer loop. */
	private static double area(Point3d[]... loops) {
		double total = 0;
		for (Triangle t : GeomUtil.convertToTriangles(0.01, new NGon(loops))) {
			// Half the z part of the cross product, which is positive only for a counter-clockwise
			// triangle.
			double a = ((t.p2.x - t.p1.x) * (t.p3.y - t.p1.y) - (t.p2.y - t.p1.y) * (t.p3.x - t.p1.x)) / 2;
			assertTrue(a > 0);
			total += a;
		}
		return total;
	}

	@Test
	public void trianglesCoverThePolygonAroundItsHoles() {
		Point3d[] lShape = { new Point3d(0, 0, 1), new Point3d(2, 0, 1), new Point3d(2, 1, 1), new Point3d(1, 1, 1),
				new Point3d(1, 2, 1), new Point3d(0, 2, 1) };
		// A 2 x 2 square minus a 1 x 1 corner leaves 3.
		assertEquals(3.0, area(lShape), 1e-9);
		// 16 minus the 2 x 2 hole leaves 12.
		assertEquals(12.0, area(rect(0, 0, 4, 4), rect(1, 1, 3, 3)), 1e-9);
		// two holes side by side, one wound each way
		Point3d[] cw = rect(4, 1, 5, 3);
		java.util.Collections.reverse(java.util.Arrays.asList(cw));
		// Both 1 x 2 holes must be cut out, whichever way each is wound.
		assertEquals(24.0 - 2 - 2, area(rect(0, 0, 6, 4), rect(1, 1, 2, 3), cw), 1e-9);
	}
}
