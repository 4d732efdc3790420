package thunderheadeng.scene3d.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * Geometry as it is drawn: a triangle mesh, vertices shared through an index list.
 */
public class DisplayGeom implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Point3d[] d_vertices;
	private final int[] d_triangles;

	/** A mesh over vertices whose triangles are the index triples of triangles. */
	public DisplayGeom(Point3d[] vertices, int[] triangles) {
		if (triangles.length % 3 != 0)
			throw new IllegalArgumentException("triangle index count must be a multiple of 3: " + triangles.length);
		for (int i : triangles)
			if (i < 0 || i >= vertices.length)
				throw new IllegalArgumentException("vertex index out of range: " + i);
		d_vertices = vertices.clone();
		d_triangles = triangles.clone();
	}

	/** The number of triangles. */
	public int getTriangleCount() {
		return d_triangles.length / 3;
	}

	/** Corner k (0 to 2) of triangle t. */
	public Point3d getCorner(int t, int k) {
		return new Point3d(d_vertices[d_triangles[3 * t + k]]);
	}
}
