package inferno.data2;

import java.io.Serializable;

/** One step of a path over the mesh: the edge crossed and the triangle entered through it (null past an exit). */
public class TriEdge implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Tri tri;
	public final WingedEdge edge;

	public TriEdge(Tri tri, WingedEdge edge) {
		this.tri = tri;
		this.edge = edge;
	}
}
