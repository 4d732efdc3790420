package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The occupants standing closer to this one than its comfort distance, and whether it moves apart
 * from them: always when forced (on moving terrain), else only when it is slow or waiting.
 */
public class IdleSeparation {
	private final List<OccAgent> d_occs = new ArrayList<>();
	private final boolean d_separating;

	public IdleSeparation(KB kb, OccInfo oi, boolean force) {
		OccAgent oa = oi.oa;
		double r = oa.getOccupantRadius();
		double reach = r + oa.getOcc().comfortDist + 1;
		kb.forEachNear(oa.getPos(), reach, o -> {
			if (o != oa && !o.isDone() && oi.collisionFilter.test(o)
					&& oa.getPos().distance(o.getPos()) - r - o.getOccupantRadius() < oa.getOcc().comfortDist)
				d_occs.add(o);
		});
		d_separating = !d_occs.isEmpty() && (force || oa.isWaiting(kb) || oa.isSlow(kb, oi.cache.currVel));
	}

	/** Whether the occupant moves apart from the others. */
	public boolean isSeparating() {
		return d_separating;
	}

	/** The occupants within its comfort distance. */
	public List<OccAgent> getInfluencingOccs() {
		return d_occs;
	}
}
