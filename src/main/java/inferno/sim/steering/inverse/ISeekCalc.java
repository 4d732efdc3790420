package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * The seek part of inverse steering: where the occupant wants to go, which directions it tries and
 * what each costs it. {@link InvSteerUtil#steer} weighs these with separation from others and walls
 * and picks the step.
 */
public interface ISeekCalc extends ISteeringBehavior {
	@Override
	void doorCrossed(double t, OccAgent oa, DoorQueue q);

	/** Prepares the step (the seek speed). */
	void init(KB kb, OccInfo oi, IParametric3D seekCurve);

	/** How the occupant keeps apart from others while idle. */
	IdleSeparation getSeparation(KB kb, OccInfo oi);

	/** The field of view the occupant senses others in (radians). */
	double getSensingFOV(KB kb, OccInfo oi);

	/** The seek direction and whether the occupant is still seeking. */
	SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve seek);

	/** The directions tried this step (null: stand). */
	Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation sep, int options);

	/** {cost, speed} of heading dir when preferredDir is wanted. */
	double[] getCost(KB kb, OccInfo oi, Senses sense, SeekInfo seekInfo, Vector3d preferredDir, Vector3d dir);

	/** The weights of the step's costs. */
	BehaviorWeights getWeights(KB kb, OccInfo oi);

	/** Whether dir may be taken when baseDir is wanted. */
	boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d baseDir, Vector3d dir);

	@Override
	SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException;

	@Override
	PathFollow getPathFollow(OccAgent oa);

	@Override
	default double getTimeLimit(KB kb, OccAgent oa) {
		return Double.POSITIVE_INFINITY;
	}

	@Override
	default Steer steer(KB kb, OccAgent oa, SeekCurve seek, Predicate<OccAgent> agentFilter) {
		return InvSteerUtil.steer(kb, oa, this, seek, agentFilter);
	}
}
