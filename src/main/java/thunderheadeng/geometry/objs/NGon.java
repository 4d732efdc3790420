package thunderheadeng.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.util.Pair;

/**
 * A planar polygon with an outer loop and optional hole loops.
 */
public class NGon implements IPolygon, Serializable {
	private static final long serialVersionUID = 1L;

	private final Point3d[][] d_loops;

	/** A polygon with one loop. */
	public NGon(Point3d[] points) {
		this(new Point3d[][] { points });
	}

	/** A polygon whose first loop is the outer boundary and the others holes. */
	public NGon(Point3d[][] loops) {
		d_loops = new Point3d[loops.length][];
		for (int l = 0; l < loops.length; l++) {
			d_loops[l] = new Point3d[loops[l].length];
			for (int i = 0; i < loops[l].length; i++)
				d_loops[l][i] = new Point3d(loops[l][i]);
		}
	}

	/** Triangles wound like the outer loop (ear clipping; holes are cut out). */
	@Override
	public Pair<Mesh, Boolean> triangulate(double err, boolean ccw) {
		Matrix4d wl = Util.getWorldToLocalXform(getPlane(true));
		int n = 0;
		for (Point3d[] loop : d_loops)
			n += loop.length;
		Point3d[] verts = new Point3d[n];
		Point2d[][] loops2 = new Point2d[d_loops.length][];
		int k = 0;
		for (int l = 0; l < d_loops.length; l++) {
			loops2[l] = new Point2d[d_loops[l].length];
			for (int i = 0; i < d_loops[l].length; i++) {
				Point3d p = new Point3d(d_loops[l][i]);
				verts[k++] = d_loops[l][i];
				wl.transform(p);
				loops2[l][i] = new Point2d(p.x, p.y);
			}
		}
		return new Pair<>(new Mesh(Mesh.TRIANGLES, verts, EarClip.triangulate(loops2)), ccw);
	}

	@Override
	public IPolygon toPoly(double err) {
		return this;
	}

	@Override
	public Plane3d getPlane(boolean ccw) {
		return new Plane3d(ccw, d_loops[0]);
	}

	@Override
	public int getLoopCount() {
		return d_loops.length;
	}

	@Override
	public Point3d[] getLoopPoints(int loop) {
		return d_loops[loop].clone();
	}
}
