package inferno.data2;

import inferno.data2.value.IFunction1d;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.OccGroup;
import inferno.sim.OccProfileSim;

import java.io.Serializable;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * A simulated occupant's state. Its profile values are written by
 * {@code inferno.sim.OccProfileSim.applyToOcc} from the occupant's seed.
 */
public class Occupant implements Serializable {
	/**
	 * Snapshots hold occupants serialized. Change this only when the serialized form changes
	 * incompatibly, or older snapshots will no longer load.
	 */
	static final long serialVersionUID = 1L;

	/** Unique id in the run. */
	public int id;
	/** The occupant's name. */
	public String name;
	/** Current location. */
	public Point3d loc = new Point3d();
	/** The mesh triangle holding loc (null off the mesh), and the room or door node the occupant is in. */
	public Tri tri;
	public ANode curNode;
	/** The door queue the occupant is in and the direction it waits to cross, or null. */
	public Pair<DoorQueue, DoorDir> doorQueue;
	/** Whether the occupant waits in a door (queued or held by the door's wait time). */
	public boolean waiting;
	/** The leader of the formation the occupant moves in, or null. */
	public IFormationLeaderAgent formationLeader;
	/** Seed of the occupant's own random draws in the run. */
	public long rseed;
	/** Facing direction (unit, in the XY plane). */
	public Vector3d orient = new Vector3d(1, 0, 0);

	// groups
	/** The behaviour the occupant follows. */
	public BehaviorSim behavior;
	/** The group the occupant moves with, or null. */
	public OccGroup occupantGroup;
	/** Whether the occupant leads its group. */
	public boolean isGroupLeader;
	/** The profile the occupant's values were drawn from. */
	public OccProfileSim parentProfile;

	/** Maximum speed on level ground, m/s. */
	public float maxVel;
	/** 1 / time to reach maxVel, 1/s. */
	public float accelFactor;
	/** Speed fraction as a function of density. */
	public IFunction1d fundamental;
	/** Speeds on stairs and ramps. */
	public SlopeSpeed stairSpeed, rampSpeed;
	/** The body. */
	public IAgentBodyShape bodyShape;
	/** The least fraction of its width the body squeezes to. */
	public float minSqueezeFactor;
	/** The fraction of its width the body is squeezed to in its current step (assisted evacuation). */
	public float squeezeFactor = 1;
	/** Drawing colour. */
	public Color3b visColor;
	/** The 3D model path. */
	public String avatar;
	/** Priority (see {@link OccPriority}). */
	public double priority;
	/** Times (s): to keep a steering choice, to react to a collision, to react at all. */
	public float persistTime, collisionResponseTime, reacTime;
	/** Comfortable distance to others (m), slow-down factor, wall boundary layer (m). */
	public float comfortDist, slowFactor, boundaryLayer;
	/** Assistance: whether it is given by this occupant / needed by it. */
	public Boolean reqAssistedBy, requiresAssistance;
	/** Whether it obeys one-way doors, walks on escalators, leaves the run when finished. */
	public boolean obeyOnewayDoors, walkOnMovingTerrain, removeWhenFinished;
	/** Weights of the locally quickest door choice. */
	public double localQueueTimeFactor, localTravelTimeFactor, tailTimeFactor, currDoorFactor, distTravelledFactor;
	/** 1 to write this occupant's time history. */
	public int outputTimeHistory;

	// profile restrictions and elevators
	/** The rooms and doors the profile keeps the occupant to or out of. */
	public inferno.sim.OccProfileSim.CompRestrictions compRestrictions = new inferno.sim.OccProfileSim.CompRestrictions();
	/** How long the occupant is still willing to wait for an elevator. */
	public inferno.sim.OccProfileSim.ElevatorWaitTime elevatorWaitTime = new inferno.sim.OccProfileSim.ElevatorWaitTime(0);

	/** Its velocity over the last step (m/s). */
	public Vector3d vel = new Vector3d();
	/** How far it has walked (m). */
	public double totalDistanceMeters;

	/**
	 * Only setDone writes this and it is never cleared, so once an occupant is finished it stays
	 * finished.
	 */
	private boolean d_done;

	// the occupants' time histories
	/** Where the occupant is shown: its position. */
	public Point3d getDisplayLoc() {
		// This returns a copy, so changing the returned point does not move the occupant.
		return new Point3d(loc);
	}

	/** Whether it has finished (left the model, or its behaviour is over and it was removed). */
	public boolean isDone() {
		return d_done;
	}

	/** Marks it finished. */
	public void setDone() {
		// Calling this again has no further effect.
		d_done = true;
	}
}
