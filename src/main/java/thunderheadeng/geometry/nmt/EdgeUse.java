package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;

/**
 * A straight edge used in one direction, from v1 to v2.
 */
public class EdgeUse implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Vertex d_v1, d_v2;

	/** The use of the edge from v1 to v2. */
	public EdgeUse(Vertex v1, Vertex v2) {
		d_v1 = v1;
		d_v2 = v2;
	}

	/** The start vertex. */
	public Vertex v1() {
		return d_v1;
	}

	/** The end vertex. */
	public Vertex v2() {
		return d_v2;
	}

	/** The edge as a curve from v1 to v2. */
	public IParametric3D curve() {
		return new LineSeg3D(d_v1.loc, d_v2.loc);
	}

	/** The use of the same edge in the other direction. */
	public EdgeUse reversed() {
		return new EdgeUse(d_v2, d_v1);
	}
}
