package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/**
 * Indexed primitives: lines (2 indices each), triangles (3) or quads (4, primtype 3).
 */
public class Mesh {
	/** Primitive types. */
	public static final int LINES = 1, TRIANGLES = 2;

	public final int primtype;
	public final Point3d[] vertices;
	public final int[] indices;

	/** A mesh of the given primitive type over the vertices. */
	public Mesh(int primtype, Point3d[] vertices, int[] indices) {
		this.primtype = primtype;
		this.vertices = vertices;
		this.indices = indices;
	}
}
