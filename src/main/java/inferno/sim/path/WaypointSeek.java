package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

/** A fixed point of a path. Visibility is line of sight crossing only edges the filter accepts. */
public class WaypointSeek implements IPathSeek, Serializable {
	private static final long serialVersionUID = 1L;

	protected TriPoint d_pt;
	protected final Predicate<WingedEdge> d_filter;
	private boolean d_visible = true;

	public WaypointSeek(TriPoint pt, Predicate<WingedEdge> filter) {
		d_pt = pt;
		d_filter = filter;
	}

	/** A waypoint at a virtual (transport) door; the door does not change how it is sought. */
	public WaypointSeek(TriPoint pt, Predicate<WingedEdge> filter, WingedEdge virtualDoor) {
		this(pt, filter);
	}

	@Override
	public TriPoint getSeekPt() {
		return d_pt;
	}

	/** A waypoint stays put; one given without its triangle is located on the mesh. */
	@Override
	public void updateSeekPt(TriPoint agent, double minWallDist, Mesh mesh) {
		if (d_pt.tri == null)
			d_pt = new TriPoint(mesh.getTri(d_pt.p), d_pt.p);
	}

	@Override
	public void updateVisibility(TriPoint agent, double r, Mesh mesh) {
		d_visible = !mesh.isPathObstructed(agent.tri, agent.p, d_pt.tri, d_pt.p, r, d_filter);
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}
}
