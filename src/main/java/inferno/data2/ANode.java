package inferno.data2;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * A node of the navigation graph: a room (of which a stair is one kind) or a door.
 */
public class ANode implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The step geometry if this node is a stair, else null. */
	public StairData stairData;
	/** The name the model gives the room or door. */
	public final String name;

	private final boolean d_isDoor;
	private final Tri.Terrain d_terrain;
	private final List<WingedEdge> d_doorEdges = new ArrayList<>();
	private double d_area;

	/**
	 * @param name the model's name for it
	 * @param isDoor whether it is a door (else a room)
	 * @param terrain a room's terrain (OPEN for doors)
	 */
	public ANode(String name, boolean isDoor, Tri.Terrain terrain) {
		this.name = name;
		d_isDoor = isDoor;
		d_terrain = terrain;
	}

	public boolean isDoor() {
		return d_isDoor;
	}

	public Tri.Terrain getTerrain() {
		return d_terrain;
	}

	/** A room's floor area in m² (the sum of its triangles); 0 for a door. */
	public double getArea() {
		return d_area;
	}

	/** A door's width: the length of its edges. */
	public double getWidth() {
		double w = 0;
		for (WingedEdge e : d_doorEdges)
			w += e.length();
		return w;
	}

	/** For a door, its edges; for a room, the door edges on its boundary. */
	public List<WingedEdge> getDoorEdges() {
		return d_doorEdges;
	}

	/** Called by the mesh builder as it joins the mesh. */
	void addArea(double a) {
		d_area += a;
	}

	@Override
	public String toString() {
		return (d_isDoor ? "Door[" : "Room[") + name + "]";
	}

	// ---- occupants and doors (issue 8) -----------------------------------------------------------

	/** A door's queue (null for a room). */
	public DoorQueue doorQueue;
	/** The most occupants a room takes; -1 for no limit. */
	public int occLimit = -1;
	private boolean d_closed;
	private int d_count;
	private final Set<OccAgent> d_incoming = Collections.newSetFromMap(new IdentityHashMap<>());
	private double d_tFirstIn = Double.NaN, d_tLastOut = Double.NaN;
	private String d_lastOutName;
	private int d_usage;

	/** Recounts the occupants in it (once a step). */
	public void updateOccupantCounts(KB kb) {
		d_count = kb.countOccupants(this);
		d_incoming.removeIf(a -> a.isDone() || a.getOcc().curNode == this);
	}

	/** The occupants in it at the last count. */
	public int getNumOccupants() {
		return d_count;
	}

	/** Occupants per m² at the last count (0 for a door). */
	public double getDensity() {
		return getArea() > 0 ? d_count / getArea() : 0;
	}

	public boolean hasOccLimit() {
		return occLimit >= 0;
	}

	/** Whether one more occupant fits, counting those already on their way in. */
	public boolean hasRoomFor(OccAgent oa, KB kb) {
		return !hasOccLimit() || d_count + d_incoming.size() < occLimit;
	}

	/** Notes an occupant a door has let through into it. */
	public void willEnter(OccAgent oa) {
		d_incoming.add(oa);
	}

	/** Notes an occupant leaving it through a door. */
	public void willExit(OccAgent oa) {
		d_incoming.remove(oa);
	}

	/** A door closed for the occupant (closed doors are closed for all). */
	public boolean isClosed(KB kb, OccAgent oa) {
		return d_closed;
	}

	public boolean isPhysicallyClosed() {
		return d_closed;
	}

	/** Opens or closes a door. */
	public void setClosed(boolean closed) {
		d_closed = closed;
	}

	/** An occupant steps into the door at t to queue. */
	public void enter(KB kb, OccAgent oa, DoorQueue q, double t) {
		if (Double.isNaN(d_tFirstIn))
			d_tFirstIn = t;
	}

	/** An occupant passes through the door at t. */
	public void passThrough(KB kb, OccAgent oa, DoorQueue q, double t) {
		if (Double.isNaN(d_tFirstIn))
			d_tFirstIn = t;
		d_tLastOut = t;
		d_lastOutName = oa.getName();
		d_usage++;
	}

	/** When the first occupant entered the door (NaN: never). */
	public double getTimeFirstPersonEntered() {
		return d_tFirstIn;
	}

	/** When the last occupant passed the door (NaN: never). */
	public double getTimeLastPersonExited() {
		return d_tLastOut;
	}

	public String getNameLastPersonExited() {
		return d_lastOutName;
	}

	/** How many occupants passed the door. */
	public int getTotalUsage() {
		return d_usage;
	}

	/** Whether it is a transport node (an elevator car); set by the elevator import. */
	public boolean transport;

	public boolean isTransportNode() {
		return transport;
	}
}
