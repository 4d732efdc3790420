package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A point of a model, shared by the edge uses that meet there.
 */
public class Vertex implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Point3d loc;

	/** A vertex at a copy of the point. */
	public Vertex(Point3d loc) {
		this.loc = new Point3d(loc);
	}
}
