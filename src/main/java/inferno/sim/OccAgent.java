package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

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
	private double d_tQueued = Double.NaN, d_tExited = Double.NaN;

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

	/** How many occupants the agent stands for at a door: its whole formation if it moves in one. */
	public int getFormationSize() {
		return d_occ.formationLeader == null ? 1 : d_occ.formationLeader.getFormation().size();
	}

	/** Notes that the agent has joined q's queue to cross in direction dir, at time t. */
	public void enterQueue(DoorQueue q, DoorDir dir, double t) {
		d_occ.doorQueue = new Pair<>(q, dir);
		d_tQueued = t;
	}

	/** When the agent last joined a door queue. */
	public double getTimeQueued() {
		return d_tQueued;
	}

	/** The queue releases the agent into dest (null: out of the model) at time t: it passes through the door. */
	public void exitQueue(KB kb, DoorQueue q, ANode dest, double t) {
		d_occ.doorQueue = null;
		q.passThrough(kb, t, this, q.getDir(dest), false);
	}

	/** Moves the agent into node (null: out of the model, its run over) at time t. */
	public void moveToNode(KB kb, DoorQueue q, ANode node, double t) {
		if (node != null) {
			node.enter(kb, this, q, t);
		} else if (d_occ.curNode != null) {
			d_occ.curNode.remove(this);
			d_occ.curNode = null;
			d_tExited = t;
		}
	}

	/** When the agent left the model (NaN while it is in). */
	public double getExitTime() {
		return d_tExited;
	}

	@Override
	public String toString() {
		return "OccAgent[" + d_occ.name + "]";
	}
}
