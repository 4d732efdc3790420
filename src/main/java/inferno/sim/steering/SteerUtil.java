package inferno.sim.steering;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

/** Helpers shared by steering behaviours. */
public final class SteerUtil {
	private SteerUtil() {
	}

	/**
	 * The unit direction the occupant will head in next: towards the path's next seek point when it
	 * is away from the occupant, else the way the occupant faces.
	 */
	public static Vector3d getPredictDir(KB kb, OccAgent oa, PathFollow pf) {
		for (TriPoint tp : new TriPoint[] { pf.getSeekPt(), pf.getNextSeek() == null ? null : pf.getNextSeekPt() }) {
			if (tp == null)
				continue;
			Vector3d d = new Vector3d(tp.p.x - oa.getPos().x, tp.p.y - oa.getPos().y, 0);
			if (d.lengthSquared() > 1e-12) {
				d.normalize();
				return d;
			}
		}
		return new Vector3d(oa.getOcc().orient);
	}
}
