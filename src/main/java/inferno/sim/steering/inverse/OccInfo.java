package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/** What inverse steering knows of the occupant it steers, gathered once per step. */
public class OccInfo {
	/** Speeds for this step. */
	public static class Cache {
		/** The speed it can walk at where it is (m/s). */
		public final double maxVel;
		/** The speed it walked at last step. */
		public final double currVel;

		public Cache(double maxVel, double currVel) {
			this.maxVel = maxVel;
			this.currVel = currVel;
		}
	}

	public final OccAgent oa;
	public final Cache cache;
	/** Its priority this step (lower is more important). */
	public final double priority;
	/** Its body against walls, and against others. */
	public final IAgentBodyShape shapeGeom, shapeAgents;
	/** The occupants it must keep from. */
	public final Predicate<OccAgent> collisionFilter;
	/** Whether the tight body is used against walls. */
	public final boolean tightGeometry;

	/** The occupant's information with its current speeds, heading along dir (null: its facing). */
	public OccInfo(KB kb, OccAgent oa, Vector3d dir, Predicate<OccAgent> collisionFilter) {
		this.oa = oa;
		Vector3d v = oa.getOcc().vel;
		cache = new Cache(OccAgent.getMaxVel(kb, oa.getOcc(), dir), v == null ? 0 : Math.hypot(v.x, v.y));
		priority = oa.getPriority(kb);
		tightGeometry = false;
		shapeGeom = oa.getGeomCollisionShape(kb, false, tightGeometry);
		shapeAgents = oa.getCollisionShape();
		this.collisionFilter = collisionFilter;
	}
}
