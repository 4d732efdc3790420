package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.util.Pair;

/**
 * Inverse steering: each step the occupant tries a few directions around the way it seeks (and
 * standing still), costs each by its seek calculation, by crowding the others ahead (Fruin density)
 * and by nearing walls, and takes the cheapest at the speed that lets it stop short of whoever
 * stands in its way.
 */
public final class InvSteerUtil {
	private InvSteerUtil() {
	}

	/** Per-occupant steering state kept between steps. */
	public static class SteerMeta implements Serializable {
		private static final long serialVersionUID = 1L;
		/** When the occupant's priority was last raised to break a cycle (-inf: never). */
		public double tRaisedPriorityBegin = Double.NEGATIVE_INFINITY;
	}

	/** The occupant's steering state. */
	public static SteerMeta getSteerMeta(OccAgent oa) {
		return oa.getSteerMeta();
	}

	/** The step chosen by inverse steering with the given seek calculation. */
	public static Steer steer(KB kb, OccAgent oa, ISeekCalc calc, SeekCurve seek, Predicate<OccAgent> filter) {
		Vector3d tan = seek.curve.getTangent(0);
		// A zero tangent gives no direction to seek: dir0 stays null and both separation costs are
		// skipped below.
		Vector3d dir0 = tan.lengthSquared() > 0 ? tan : null;
		if (dir0 != null)
			dir0.normalize();
		OccInfo oi = new OccInfo(kb, oa, dir0, filter);
		calc.init(kb, oi, seek.curve);
		SeekInfo si = calc.getSeekInfo(kb, oi, seek);
		// This sums the body radius, the comfort distance, the distance covered at full speed over
		// the reaction time (at least 1 s), and 1. For example, radius 0.25, comfort 0.5, max
		// speed 1.2 and reaction 0.5 give 0.25 + 0.5 + 1.2 + 1 = 2.95.
		double senseRadius = oi.shapeAgents.getEnclosingRadius() + oa.getOcc().comfortDist + oi.cache.maxVel * Math.max(1, oa.getOcc().reacTime) + 1;
		List<Senses.AgentFilter> filters = new ArrayList<>();
		filters.add(new Senses.AgentFilter(SeekSeparation.FILTERID, filter, senseRadius, calc.getSensingFOV(kb, oi)));
		Senses senses = new Senses(kb, oa.getSensesMemory(), oa, seek.curve, seek.wallSlider,
				SeekWallSeparation.getWallSensingRadius(kb, oi, 0), filters);
		IdleSeparation sep = calc.getSeparation(kb, oi);
		Vector3d[] dirs = calc.getSeekDirs(kb, oi, si, sep, 0);
		BehaviorWeights w = calc.getWeights(kb, oi);
		SeekSeparation ss = dir0 == null ? null : new SeekSeparation(kb, oi, si, senses);
		SeekWallSeparation ws = dir0 == null ? null : new SeekWallSeparation(kb, oi, si, senses);
		if (ss != null)
			ss.getCost(kb, oi, senses, si, null, null);

		Vector3d best = null;
		double bestCost = Double.POSITIVE_INFINITY, bestSpeed = 0;
		for (Vector3d d : dirs) {
			// Disallowed directions are neither costed nor chosen.
			if (!calc.isDirectionAllowed(kb, oa, si.seekDir, d))
				continue;
			double[] c = calc.getCost(kb, oi, senses, si, si.seekDir, d);
			// Each term is weighted and summed, and the speed is the lowest limit any term sets.
			double cost = w.seek * c[0], speed = c[1];
			if (ss != null) {
				double[] s = ss.getCost(kb, oi, senses, si, d, null);
				cost += w.separation * s[0];
				speed = Math.min(speed, s[1]);
			}
			if (ws != null) {
				double[] s = ws.getCost(kb, oi, senses, si, d);
				cost += w.wall * s[0];
				speed = Math.min(speed, s[1]);
			}
			// A null direction means standing still.
			if (d == null)
				speed = 0;
			else {
				List<Pair<OccAgent, Double>> hits = new ArrayList<>();
				senses.senseNearestOccHits(kb, SeekSeparation.FILTERID, oi, d, null, hits);
				if (!hits.isEmpty()) {
					// The nearest hit's value is scaled by the maximum speed into the distance
					// within which the occupant must be able to stop.
					double dist = hits.get(0).v2 * oi.cache.maxVel;
					speed = Math.min(speed, getMaxVelToStop(kb, oi, dist, oi.cache.currVel));
					// A direction that forces a near stop (under 5% of maximum speed) costs 1
					// more, so it loses to a clear direction of similar cost.
					if (speed < 0.05 * oi.cache.maxVel)
						cost += 1;
				}
			}
			// A candidate must be cheaper by more than 1e-9, so on near-ties the earlier direction
			// in dirs wins. If every cost is infinite or NaN, best stays null and the occupant
			// stands.
			if (cost < bestCost - 1e-9) {
				bestCost = cost;
				best = d;
				bestSpeed = speed;
			}
		}
		// Any speed under 10% of the maximum, while seeking, counts as standing.
		if (si.seekDir != null && (best == null || bestSpeed < 0.1 * oi.cache.maxVel)) {
			// standing for someone in the way: tell the occupant who (for the cycle breaker): the nearest
			// one ahead within reach
			OccAgent inTheWay = null;
			double nearestGap = Double.POSITIVE_INFINITY;
			for (OccAgent o : senses.getNearOccs(SeekSeparation.FILTERID, oi)) {
				double dx = o.getPos().x - oa.getPos().x, dy = o.getPos().y - oa.getPos().y;
				double gap = Math.hypot(dx, dy) - oa.getOccupantRadius() - o.getOccupantRadius();
				// Only others ahead count (positive dot product with the seek direction), and only
				// those whose body gap is under the comfort distance plus 0.2.
				if (dx * si.seekDir.x + dy * si.seekDir.y > 0 && gap < oa.getOcc().comfortDist + 0.2 && gap < nearestGap) {
					nearestGap = gap;
					inTheWay = o;
				}
			}
			if (inTheWay != null)
				oa.setBlockedBy(inTheWay, si.seekDir);
		}
		Vector3d vel = new Vector3d();
		Vector3d orient = new Vector3d(oa.getOcc().orient);
		// With no best direction, the velocity stays zero and the orientation is unchanged.
		if (best != null) {
			vel.scale(bestSpeed, best);
			orient.set(best);
		}
		return new Steer("seek", vel, orient, oi.priority, oa.getOcc().minSqueezeFactor, filter, oi.tightGeometry);
	}

	/** The highest speed from which the occupant, now at speed v, can still stop within dist. */
	public static double getMaxVelToStop(KB kb, OccInfo oi, double dist, double v) {
		double a = oi.oa.getMaxStopAccel(kb);
		// From v² = 2ad: a deceleration of 2 and a distance of 1 give 2, capped at the maximum
		// speed. A negative distance gives 0.
		return Math.min(oi.cache.maxVel, Math.sqrt(2 * a * Math.max(0, dist)));
	}

	/** Unit directions at the given angles (radians, about the vertical) from base; NaN gives null (stand). */
	public static Vector3d[] generateSampleDirs(KB kb, OccAgent oa, Vector3d base, double[] angles) {
		Vector3d b = new Vector3d(base.x, base.y, 0);
		// A base with no horizontal part falls back to +x, so normalize never divides by zero.
		if (b.lengthSquared() == 0)
			b.set(1, 0, 0);
		b.normalize();
		Vector3d[] res = new Vector3d[angles.length];
		Matrix3d m = new Matrix3d();
		for (int i = 0; i < angles.length; i++) {
			if (Double.isNaN(angles[i]))
				continue;
			// The rotation is about +z: an angle of π/2 turns (1, 0, 0) into (0, 1, 0).
			m.set(new AxisAngle4d(0, 0, 1, angles[i]));
			res[i] = new Vector3d(b);
			m.transform(res[i]);
		}
		return res;
	}

	/** The highest Fruin density another occupant makes ahead of a point, and that occupant. */
	public static class DensityResult {
		public final double density;
		public final OccAgent occ;

		public DensityResult(double density, OccAgent occ) {
			this.density = density;
			this.occ = occ;
		}
	}

	/**
	 * The density (persons/m²) the nearest others ahead make at pos heading dirN: from each one's
	 * spacing in the Fruin space of the heading, the highest.
	 */
	public static DensityResult getDensityFromSpacing(KB kb, OccInfo oi, Point3d pos, Vector2d dirN, List<Pair<OccAgent, Point3d>> others) {
		double max = 0;
		OccAgent maxOcc = null;
		Point2d f = new Point2d();
		for (Pair<OccAgent, Point3d> o : others) {
			KnownFuncs.toFruinSpace(pos, dirN, o.v2, f);
			// Only others in front (positive x in Fruin space) count. With none in front, the
			// result is density 0 and a null occupant.
			if (f.x <= 0)
				continue;
			double d = KnownFuncs.getFruinDensity(f.x, f.y);
			if (d > max) {
				max = d;
				maxOcc = o.v1;
			}
		}
		return new DensityResult(max, maxOcc);
	}

	/** The distance the occupant keeps from walls (m). */
	public static double getBoundaryLayer(KB kb, OccInfo oi) {
		return oi.oa.getOcc().boundaryLayer;
	}

	/** The velocity others expect the occupant to keep: the one it chose for this step. */
	public static Vector3d getCollisionVel(OccAgent oa) {
		return oa.getLastSteer() != null ? oa.getLastSteer().vel : new Vector3d();
	}

	/** Whether a stands where b's seek curve ends and heads away from b. */
	public static boolean isLeavingGoalSpace(KB kb, OccAgent a, OccAgent b) {
		Point3d end = seekEnd(b);
		Vector3d da = a.getVel();
		// a must be within the summed radii of b's seek end and moving away from b, meaning its
		// velocity has a positive component along b-to-a.
		return end != null && end.distance(a.getPos()) < a.getOccupantRadius() + b.getOccupantRadius()
				&& (da.x * (a.getPos().x - b.getPos().x) + da.y * (a.getPos().y - b.getPos().y)) > 0;
	}

	/** Whether a seeks the place where b stands. */
	public static boolean isSeekingGoalSpace(KB kb, OccAgent a, OccAgent b) {
		Point3d end = seekEnd(a);
		return end != null && end.distance(b.getPos()) < a.getOccupantRadius() + b.getOccupantRadius();
	}

	private static Point3d seekEnd(OccAgent oa) {
		IParametric3D c = oa.getSeekCurve();
		// The seek curve's end is at parameter 1. Without a curve, both goal-space tests are
		// false.
		return c == null ? null : c.get(1);
	}
}
