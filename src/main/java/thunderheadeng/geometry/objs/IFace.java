package thunderheadeng.geometry.objs;

import thunderheadeng.util.Pair;

/**
 * A surface bounded by curves.
 */
public interface IFace {
	/**
	 * Triangles covering the face, within err of it. v2 says whether the triangles, as wound, are
	 * oriented as asked (ccw: counter-clockwise about the face's own normal); if false the caller
	 * reverses each one.
	 */
	Pair<Mesh, Boolean> triangulate(double err, boolean ccw);
}
