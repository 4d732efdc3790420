package thunderheadeng.geometry;

import javax.vecmath.Vector3d;

/** Shared constant vectors; callers must not change them. */
public final class GeomConstants {
	public static final Vector3d VEC3D_ZERO = new Vector3d(0, 0, 0);
	public static final Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
	public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
}
