package inferno.sim;

import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

/**
 * The simulator's occupant: the occupant's data ({@link Occupant}) and what it does with it.
 */
public class OccAgent implements Serializable {
	private static final long serialVersionUID = 1L;

	/** What a path filter is for: planning in the current room, door-to-goal estimates, or steering. */
	public enum PathFilterType {
		LOCAL, DOOR_TO_GOAL, TRANSIENT
	}

	private final Occupant d_occ;

	public OccAgent(Occupant occ) {
		d_occ = occ;
	}

	public Occupant getOcc() {
		return d_occ;
	}

	/** Where the occupant is, with its triangle. */
	public TriPoint getLoc() {
		return new TriPoint(d_occ.tri, d_occ.loc);
	}

	public Point3d getPos() {
		return d_occ.loc;
	}

	/** The radius of the occupant's body against walls. */
	public double getGeometryRadius() {
		return d_occ.bodyShape.getGeomRadius();
	}

	/**
	 * The filter of path steps this occupant may take: through triangles {@code tris} accepts and edges
	 * {@code edges} accepts. Equal arguments give equal filters.
	 */
	public Predicate<PathChange> generatePathFilter(KB kb, Predicate<Tri> tris, Predicate<WingedEdge> edges, PathFilterType type) {
		return PathFilters.filter(tris, edges);
	}

	@Override
	public String toString() {
		return "OccAgent[" + d_occ.name + "]";
	}
}
