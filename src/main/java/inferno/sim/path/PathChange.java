package inferno.sim.path;

import inferno.data2.Tri;
import inferno.data2.WingedEdge;

/**
 * One step of a path search as shown to path filters: the triangle entered, the edge crossed into it
 * (null when the search starts in the triangle) and the search node made for it (null outside a search).
 */
public class PathChange {
	/** What the step is. */
	public enum Type {
		/** The search starts in {@code tri}. */
		PATH_BEGIN,
		/** The search crosses {@code edge} into {@code tri}. */
		TRI_ENTER,
		/** The search crosses the exit {@code edge} out of the model ({@code tri} is null). */
		EXIT
	}

	public Tri tri;
	public WingedEdge edge;
	public PathGen.MTSearchNode node;

	public PathChange() {
	}

	public PathChange(Tri tri, WingedEdge edge) {
		set(tri, edge, null);
	}

	/** Sets all three parts. */
	public void set(Tri tri, WingedEdge edge, PathGen.MTSearchNode node) {
		this.tri = tri;
		this.edge = edge;
		this.node = node;
	}

	public Type getType() {
		return edge == null ? Type.PATH_BEGIN : tri == null ? Type.EXIT : Type.TRI_ENTER;
	}
}
