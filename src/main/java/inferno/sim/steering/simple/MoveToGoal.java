package inferno.sim.steering.simple;

import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Filters;

/**
 * Plain path following (SFPE mode): the occupant heads straight for its path's next seek point at
 * the speed its terrain and room density allow, stopping at the end of a path that ends at a point.
 */
public class MoveToGoal implements ISteeringBehavior, Serializable {
	private static final long serialVersionUID = 1L;

	private final PathFollow d_pathFollow;
	private final OccAgent d_oa;

	public MoveToGoal(KB kb, OccAgent oa, IPathPlanner planner) {
		d_pathFollow = new PathFollow(kb, oa, planner);
		d_oa = oa;
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent oa) {
		return Double.POSITIVE_INFINITY;
	}

	@Override
	public void doorCrossed(double t, OccAgent oa, DoorQueue q) {
		d_pathFollow.getPathPlanner().doorCrossed(t, oa, q);
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa) {
		return d_pathFollow;
	}

	@Override
	public Steer steer(KB kb, OccAgent oa, SeekCurve seek, Predicate<OccAgent> agentFilter) {
		Vector3d vel = getDesiredVel(seek.curve, oa.getOcc(), kb);
		Vector3d orient = new Vector3d(vel);
		if (orient.lengthSquared() > 0)
			orient.normalize();
		else
			orient.set(oa.getOcc().orient);
		return new Steer("move_to_goal", vel, orient, oa.getPriority(kb), 1, Filters.acceptAll(), false);
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
		d_pathFollow.planPath(kb, oa);
		Point3d pos = oa.getPos();
		TriPoint seek = d_pathFollow.getSeekPt();
		Point3d end = new Point3d(seek.p);
		if (pos.epsilonEquals(end, 1e-6) && d_pathFollow.getPath().getTargetDoor() != null)
			end.add(SteerUtil.getPredictDir(kb, oa, d_pathFollow));
		Predicate<PathChange> filter = PathFilters.filterEdges(d_pathFollow.getPathPlanner().getTransientEdgeFilter(kb, oa));
		return new SeekCurve(new LineSeg3D(pos, end), Util.getWallSlider(kb, oa, filter), filter, true);
	}

	/**
	 * The velocity towards the curve's end at the occupant's speed; no faster than reaches the end in
	 * one step when the path ends there (not at a door).
	 */
	protected Vector3d getDesiredVel(IParametric3D curve, Occupant occ, KB kb) {
		Vector3d dir = curve.getTangent(0);
		double len = dir.length();
		if (len == 0)
			return dir;
		dir.scale(1 / len);
		double speed = OccAgent.getMaxVel(kb, occ, dir);
		if (d_pathFollow.getPath() != null && d_pathFollow.getPath().getTargetDoor() == null) {
			speed = Math.min(speed, Math.max(len, d_pathFollow.getRemainingKnownDistance(d_oa)) / kb.getDt());
		}
		dir.scale(speed);
		return dir;
	}
}
