package inferno.data2;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point3d;

/**
 * A point on the navigation mesh with the triangle it lies in (null when it is off the mesh).
 * Equal by value.
 */
public class TriPoint implements Serializable {
	private static final long serialVersionUID = 1L;

	public Tri tri;
	public Point3d p;

	public TriPoint(Tri tri, Point3d p) {
		set(tri, p);
	}

	/** Sets both parts. */
	public void set(Tri tri, Point3d p) {
		this.tri = tri;
		this.p = p;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TriPoint))
			return false;
		TriPoint t = (TriPoint) o;
		return t.tri == tri && Objects.equals(t.p, p);
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(tri) * 31 + Objects.hashCode(p);
	}

	@Override
	public String toString() {
		return "TriPoint[" + p + " in " + tri + "]";
	}
}
