package inferno.sim.steering.inverse;

import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.SteerUtil;

import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.LineSeg3D;

/**
 * Inverse-steering seek along a planned path: the seek curve runs from the occupant to its path's
 * current seek point, or to the next one once the body can go straight there.
 */
public class Seek extends ASeek {
	private static final long serialVersionUID = 1L;

	private final PathFollow d_pathFollow;

	/**
	 * @param arrivalRadius the distance to the path's end at which the occupant has arrived; NaN to seek
	 *            without arriving (paths that end at a door)
	 */
	public Seek(KB kb, OccAgent oa, IPathPlanner planner, double arrivalRadius) {
		super(kb, oa, arrivalRadius);
		d_pathFollow = new PathFollow(kb, oa, planner);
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
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
		d_pathFollow.planPath(kb, oa);
		Point3d pos = oa.getPos();
		TriPoint seek = d_pathFollow.getSeekPt();
		// The seek points are compared by reference: a later seek point exists only when the two
		// differ.
		if (d_pathFollow.getNextSeek() != d_pathFollow.getSeek()) {
			// head for the next seek point as soon as the body can go straight there
			TriPoint next = d_pathFollow.getNextSeekPt();
			// The line is tested at the body's geometry radius, so it must be clear for the whole
			// body, not only its centre.
			if (!kb.getMesh().isPathObstructed(oa.getOcc().tri, pos, next.tri, next.p, oa.getGeometryRadius(), EdgeFilters.acceptAll()))
				seek = next;
		}
		Point3d end = new Point3d(seek.p);
		// Standing on the seek point would give a zero-length curve with no tangent. Extending it
		// by the predicted direction keeps a direction to steer by.
		if (pos.epsilonEquals(end, 1e-6))
			end.add(SteerUtil.getPredictDir(kb, oa, d_pathFollow));
		// The same transient edge filter bounds both the wall slider and the seek curve.
		Predicate<PathChange> filter = PathFilters.filterEdges(d_pathFollow.getPathPlanner().getTransientEdgeFilter(kb, oa));
		return new SeekCurve(new LineSeg3D(pos, end), Util.getWallSlider(kb, oa, filter), filter, true);
	}
}
