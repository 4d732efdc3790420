package thunderheadeng.geometry;

import java.awt.geom.Path2D;
import java.util.List;

import javax.vecmath.Point2d;

/**
 * Helpers for java.awt shapes.
 */
public final class ShapeUtil {
	/**
	 * Append a closed loop of curves (each starting where the previous ends) as a sub-path;
	 * each curve contributes its chord.
	 */
	public static void appendAsSubPath(Path2D path, List<? extends IParametric2D> loop) {
		if (loop.isEmpty())
			return;
		Point2d start = loop.get(0).get(0);
		path.moveTo(start.x, start.y);
		for (IParametric2D c : loop) {
			Point2d p = c.get(1);
			path.lineTo(p.x, p.y);
		}
		path.closePath();
	}
}
