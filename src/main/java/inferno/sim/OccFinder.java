package inferno.sim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

/**
 * Finds occupants near a point: a grid of square cells over the plan, rebuilt from the agents'
 * positions each step when collisions are handled.
 */
public class OccFinder implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final double CELL = 1.0;
	private final Map<Long, List<OccAgent>> d_cells = new HashMap<>();
	private final Map<OccAgent, Long> d_cellOf = new HashMap<>();

	private static long key(double x, double y) {
		return (((long) Math.floor(x / CELL)) << 32) ^ (((long) Math.floor(y / CELL)) & 0xffffffffL);
	}

	/** Files every active agent under the cell it stands in. */
	public synchronized void update(List<OccAgent> agents) {
		d_cells.clear();
		d_cellOf.clear();
		for (OccAgent a : agents) {
			if (a.isDone())
				continue;
			long k = key(a.getPos().x, a.getPos().y);
			d_cells.computeIfAbsent(k, c -> new ArrayList<>()).add(a);
			d_cellOf.put(a, k);
		}
	}

	/** Moves an agent to the cell of its current position. */
	public synchronized void move(OccAgent a) {
		remove(a);
		long k = key(a.getPos().x, a.getPos().y);
		d_cells.computeIfAbsent(k, c -> new ArrayList<>()).add(a);
		d_cellOf.put(a, k);
	}

	/** Forgets an agent (it has left). */
	public synchronized void remove(OccAgent a) {
		Long k = d_cellOf.remove(a);
		if (k != null)
			d_cells.get(k).remove(a);
	}

	/** Hands every agent filed within r (seen from above, cell-wise) of p to the consumer. */
	public synchronized void forEachNear(Point3d p, double r, Consumer<OccAgent> c) {
		for (long i = (long) Math.floor((p.x - r) / CELL); i <= (long) Math.floor((p.x + r) / CELL); i++)
			for (long j = (long) Math.floor((p.y - r) / CELL); j <= (long) Math.floor((p.y + r) / CELL); j++) {
				List<OccAgent> l = d_cells.get((i << 32) ^ (j & 0xffffffffL));
				if (l != null)
					l.forEach(c);
			}
	}
}
