package inferno.data2;

import inferno.geom.IDensityField;
import inferno.geom.VorDensityField;
import inferno.sim.DoorQueue;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.util.AgentSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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
	private final int d_occLimit;
	private boolean d_closed;
	/** Occupants in the node, and those released towards it or out of it but not yet moved. */
	private int d_numOccs, d_expectedIn, d_expectedOut;
	private int d_totalUsage;
	private double d_tFirstIn = Double.NaN, d_tLastOut = Double.NaN;
	private String d_nameLastOut;
	/** The occupants that have been in this room (each counts once in its usage). */
	private final AgentSet d_usedBy = new AgentSet();

	/**
	 * A node without a limit on its occupants.
	 * @param name the model's name for it
	 * @param isDoor whether it is a door (else a room)
	 * @param terrain a room's terrain (OPEN for doors)
	 */
	public ANode(String name, boolean isDoor, Tri.Terrain terrain) {
		// Integer.MAX_VALUE stands for "no limit"; hasOccLimit tests for exactly that value.
		this(name, isDoor, terrain, Integer.MAX_VALUE);
	}

	/** A node holding at most occLimit occupants. */
	public ANode(String name, boolean isDoor, Tri.Terrain terrain, int occLimit) {
		this.name = name;
		d_isDoor = isDoor;
		d_terrain = terrain;
		d_occLimit = occLimit;
	}

	/** Whether the node holds a limited number of occupants. */
	public boolean hasOccLimit() {
		return d_occLimit != Integer.MAX_VALUE;
	}

	/** Whether agent (with its formation) fits, counting those already on their way in or out. */
	public synchronized boolean hasRoomFor(OccAgent agent, KB kb) {
		// For example, with 8 inside, 3 on their way in, 2 on their way out and a formation of 4:
		// 8 + 3 - 2 + 4 = 13 must not exceed the limit.
		return d_numOccs + d_expectedIn - d_expectedOut + agent.getFormationSize() <= d_occLimit;
	}

	/** Notes that agent has been released towards this node. */
	public synchronized void willEnter(OccAgent agent) {
		// The whole formation counts, the same as in hasRoomFor and enter.
		d_expectedIn += agent.getFormationSize();
	}

	/** Notes that agent has been released out of this node. */
	public synchronized void willExit(OccAgent agent) {
		d_expectedOut += agent.getFormationSize();
	}

	/** Moves agent from the node it is in into this one, at time t. */
	public void enter(KB kb, OccAgent agent, DoorQueue q, double t) {
		// Returning when the agent is already here keeps the count and usage from being added
		// twice.
		ANode old = agent.getOcc().curNode;
		if (old == this)
			return;
		if (elevatorDoorLevel != null && isPhysicallyClosed()) // trying a shut elevator door calls the car
			elevatorDoorLevel.elevator.call(elevatorDoorLevel);
		// The old node is left before this node's lock is taken, so the two nodes' locks are never
		// held together.
		if (old != null)
			old.leave(agent, t);
		int n = agent.getFormationSize();
		synchronized (this) {
			d_numOccs += n;
			// Clamped at zero so an entry never announced by willEnter cannot drive the expected
			// count negative.
			d_expectedIn = Math.max(0, d_expectedIn - n);
			// Only the first entry ever is recorded; later entries leave it unchanged.
			if (Double.isNaN(d_tFirstIn))
				d_tFirstIn = t;
			// A room counts an occupant's formation once, however often it comes back; doors count
			// their usage in passThrough instead.
			if (!d_isDoor && d_usedBy.add(agent))
				d_totalUsage += n;
		}
		agent.getOcc().curNode = this;
	}

	/** Takes agent out of the node at time t: a room records it as the last to leave. */
	private synchronized void leave(OccAgent agent, double t) {
		remove(agent);
		// Only rooms record the last to leave here; passThrough records it for doors.
		if (!d_isDoor) {
			d_tLastOut = t;
			d_nameLastOut = agent.getOcc().name;
		}
	}

	/** Takes agent out of the node's count. */
	public synchronized void remove(OccAgent agent) {
		int n = agent.getFormationSize();
		d_numOccs -= n;
		// Clamped at zero, as in enter, for an exit never announced by willExit.
		d_expectedOut = Math.max(0, d_expectedOut - n);
	}

	/** Records agent passing through this door at time t (it then moves on to a room, or out). */
	public synchronized void passThrough(KB kb, OccAgent agent, DoorQueue q, double t) {
		// Every pass counts, so an occupant going through the same door twice counts twice.
		d_totalUsage += agent.getFormationSize();
		d_tLastOut = t;
		d_nameLastOut = agent.getOcc().name;
	}

	/** Occupants in the node now. */
	public synchronized int getNumOccupants() {
		return d_numOccs;
	}

	/** Occupants that have passed through this door, or that have been in this room. */
	public synchronized int getTotalUsage() {
		return d_totalUsage;
	}

	/** When an occupant first entered the node (NaN if none has). */
	public synchronized double getTimeFirstPersonEntered() {
		return d_tFirstIn;
	}

	/** When an occupant last passed through the door or left the room (NaN if none has), and who. */
	public synchronized double getTimeLastPersonExited() {
		return d_tLastOut;
	}

	public synchronized String getNameLastPersonExited() {
		return d_nameLastOut;
	}

	/** Whether the door is shut. Doors start open. */
	public boolean isPhysicallyClosed() {
		return d_closed;
	}

	/** Whether the door is shut to agent: a shut door is shut to all. */
	public boolean isClosed(KB kb, OccAgent agent) {
		return isPhysicallyClosed();
	}

	/** Opens or shuts the door. */
	public void setClosed(boolean closed) {
		d_closed = closed;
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

	// ---- occupants and doors ---------------------------------------------------------------------

	/** A door's queue (null for a room). */
	public DoorQueue doorQueue;
	/** A door's own flow rate (null: the simulator's default). */
	public IDoorFlowrate flowrate;
	/** Whether it is a transport node (an elevator car); set by the elevator import. */
	public boolean transport;

	// density field (measurement regions)
	private final IDensityField d_densityField = new VorDensityField();

	/** The occupant density over the node, as of its last update. */
	public IDensityField getDensityField() {
		return d_densityField;
	}

	/** Recomputes the density field from where the occupants are now. */
	public void updateDensityField(KB kb) {
		d_densityField.update(kb, this);
	}

	// vehicles
	/**
	 * Adds delta to the occupants the node holds: agent (a vehicle) stands for more than one by its
	 * area. The recount ({@link KB#countOccupants}) keeps counting it so.
	 */
	public synchronized void changeCorrespondingOccCount(KB kb, OccAgent agent, int delta) {
		// The next recount in updateOccupantCounts replaces this count, so the recount must weigh
		// the vehicle the same way.
		d_numOccs += delta;
	}

	// ---- elevators --------------------------------------------------------------------------------

	/** For an elevator car room, its level (null otherwise). */
	public ElevatorLevel elevatorLevel;
	/** For the door into an elevator car, the car's level (null otherwise). */
	public ElevatorLevel elevatorDoorLevel;

	/** The elevator level whose car room this is, or null. */
	public ElevatorLevel getElevatorLevel() {
		return elevatorLevel;
	}

	/** Whether occupants in this car room must leave it: the car stands open at its target level. */
	public boolean shouldExitTransport() {
		return elevatorLevel != null && elevatorLevel.unloading;
	}

	/**
	 * When the door is next open to agent: now if open; for an elevator door, when the car is
	 * expected to stand open at its level; +inf for a shut door that nothing opens.
	 */
	public double getNextOpenTime(KB kb, OccAgent agent) {
		if (elevatorDoorLevel != null)
			return kb.getElevatorModel().getNextOpenTime(kb, elevatorDoorLevel);
		// A shut door that is not an elevator door never opens here by itself, hence +inf.
		return isClosed(kb, agent) ? Double.POSITIVE_INFINITY : kb.getCurrentSimTime();
	}

	// locally quickest
	/** Occupants in the node, a vehicle counted as the occupants its area stands for (as the recount counts it). */
	public synchronized int getCorrespondingNumOccupants() {
		return d_numOccs;
	}

	/** Recounts the occupants in it from where the agents are (once a step). */
	public synchronized void updateOccupantCounts(KB kb) {
		// This overwrites the running count kept by enter, remove and changeCorrespondingOccCount.
		d_numOccs = kb.countOccupants(this);
	}

	/** Occupants per m² (0 for a door). */
	public synchronized double getDensity() {
		// Zero area (every door) would divide by zero; for a room, 12 occupants on 24 m² give 0.5.
		return getArea() > 0 ? d_numOccs / getArea() : 0;
	}

	public boolean isTransportNode() {
		return transport;
	}
}
