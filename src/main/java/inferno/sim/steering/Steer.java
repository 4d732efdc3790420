package inferno.sim.steering;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * The outcome of one steering step: the velocity wanted, the way the body faces, the priority it
 * moves with, how far it may squeeze past others and which occupants it must not overlap.
 */
public class Steer implements Serializable {
	private static final long serialVersionUID = 1L;

	/** What produced it (for debugging), may be null. */
	public final String name;
	/** The velocity wanted (m/s). */
	public final Vector3d vel;
	/** The direction the body faces. */
	public final Vector3d orient;
	/** The occupant's priority while taking this step. */
	public final double priority;
	/** The fraction of its radius the body keeps when squeezing past others (1 = none). */
	public final double squeeze;
	/** The occupants this one must not overlap. */
	public final Predicate<OccAgent> collisionFilter;

	/** tightRadius (the tight body shape against walls) is not kept: the move does not read it. */
	public Steer(String name, Vector3d vel, Vector3d orient, double priority, double squeeze,
			Predicate<OccAgent> collisionFilter, boolean tightRadius) {
		this.name = name;
		this.vel = vel;
		this.orient = orient;
		this.priority = priority;
		this.squeeze = squeeze;
		this.collisionFilter = collisionFilter;
	}

	/** As above; the occupants avoided are not kept either. */
	public Steer(String name, Vector3d vel, Vector3d orient, double priority, double squeeze,
			Predicate<OccAgent> collisionFilter, boolean tightRadius, OccAgent[] avoid) {
		this(name, vel, orient, priority, squeeze, collisionFilter, tightRadius);
	}
}
