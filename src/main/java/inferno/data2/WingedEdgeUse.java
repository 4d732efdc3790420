package inferno.data2;

import java.io.Serializable;

/** A triangle's use of one of its edges: the edge, and whether the triangle runs along it from n2 to n1. */
public class WingedEdgeUse implements Serializable {
	private static final long serialVersionUID = 1L;

	public final WingedEdge wedge;
	public final boolean reversed;

	public WingedEdgeUse(WingedEdge wedge, boolean reversed) {
		this.wedge = wedge;
		this.reversed = reversed;
	}
}
