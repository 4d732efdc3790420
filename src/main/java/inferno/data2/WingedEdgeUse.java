package inferno.data2;

import java.io.Serializable;

/** A triangle's use of one of its edges. */
public class WingedEdgeUse implements Serializable {
	private static final long serialVersionUID = 1L;

	public final WingedEdge wedge;

	public WingedEdgeUse(WingedEdge wedge) {
		this.wedge = wedge;
	}
}
