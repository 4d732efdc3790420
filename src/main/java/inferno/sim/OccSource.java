package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.ai.IProgressNote;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathFilters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import thunderheadeng.util.IPropertySet;

/**
 * Adds occupants to a run over time: from its start time, the k-th occupant (k from 0) is due at
 * start + k / rate, until the count is reached. Each appears at a random point of the room's floor
 * clear of its walls and of the occupants there (if there is none, it waits for the next step), with one of the
 * source's profiles applied from a seed of its own and one of its behaviours.
 */
public class OccSource implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Tries at a clear point per occupant and step. */
	private static final int TRIES = 20;

	/** The model's name for it. */
	public final String name;
	private final KB d_kb;
	private final ANode d_room;
	private final double d_rate, d_tStart;
	private final int d_count;
	private final List<OccProfileSim> d_profiles;
	private final List<BehaviorSim> d_behaviors;
	private final Random d_rng;
	private int d_added;

	/**
	 * @param room where occupants appear
	 * @param rate occupants per second
	 * @param profiles profiles drawn from evenly (at least one)
	 * @param behaviors behaviours drawn from evenly (at least one)
	 * @param seed seed of the source's draws
	 */
	public OccSource(String name, KB kb, ANode room, double rate, int count, double tStart, List<OccProfileSim> profiles,
			List<BehaviorSim> behaviors, long seed) {
		this.name = name;
		d_kb = kb;
		d_room = room;
		d_rate = rate;
		d_count = count;
		d_tStart = tStart;
		d_profiles = profiles;
		d_behaviors = behaviors;
		d_rng = new Random(seed);
	}

	/** Whether all its occupants have been added. */
	public boolean isFinished() {
		return d_added >= d_count;
	}

	/** Occupants due by time t. */
	private int due(double t) {
		return t < d_tStart ? 0 : (int) Math.min(d_count, Math.floor((t - d_tStart) * d_rate + 1e-9) + 1);
	}

	/**
	 * Adds the occupants due by the start of this step (each initialised, put in the KB's agents
	 * and handed to the engine for its occupant data writer).
	 * @param engine the engine running the step
	 */
	public void update(Engine engine, double dt) {
		int due = due(d_kb.getCurrentSimTime());
		while (d_added < due && add(engine))
			d_added++;
	}

	/** Adds the next occupant at a clear point; false if none was found. */
	private boolean add(Engine engine) {
		OccProfileSim prof = d_profiles.get(d_rng.nextInt(d_profiles.size()));
		BehaviorSim behavior = d_behaviors.get(d_rng.nextInt(d_behaviors.size()));
		Occupant occ = new Occupant();
		occ.id = d_kb.getAllAgentsEver().size();
		occ.name = name + "_" + d_added;
		occ.rseed = d_rng.nextLong();
		occ.behavior = behavior;
		ModelImport.applyProfile(prof, occ, occ.rseed, d_rng.nextLong(), d_kb);
		double r = occ.bodyShape.getOccRadius();
		for (int i = 0; i < TRIES; i++) {
			Point3d p = randomPoint();
			if (p == null || !isClear(p, r))
				continue;
			occ.loc.set(p);
			OccAgent a = new OccAgent(occ, behavior.getGoals());
			if (!a.init(d_kb, d_kb.getParams()))
				continue;
			occ.curNode = null;
			occ.tri.node.enter(d_kb, a, null, d_kb.getCurrentSimTime());
			d_kb.getAgents().add(a);
			engine.addOccWriter(a);
			return true;
		}
		return false;
	}

	/** A point spread evenly over the room's floor. */
	private Point3d randomPoint() {
		List<Tri> tris = new ArrayList<>();
		double total = 0;
		for (Tri t : d_kb.getMesh().getTris())
			if (t.node == d_room) {
				tris.add(t);
				total += t.area();
			}
		double x = d_rng.nextDouble() * total;
		for (Tri t : tris) {
			x -= t.area();
			if (x <= 0 || t == tris.get(tris.size() - 1)) {
				double u = d_rng.nextDouble(), v = d_rng.nextDouble();
				if (u + v > 1) {
					u = 1 - u;
					v = 1 - v;
				}
				Point3d p = new Point3d();
				p.scaleAdd(u, t.v[1].p, p);
				p.scaleAdd(v, t.v[2].p, p);
				p.scaleAdd(1 - u - v, t.v[0].p, p);
				return p;
			}
		}
		return null;
	}

	/** Whether a body of radius r at p is off the walls and clear of the occupants there. */
	private boolean isClear(Point3d p, double r) {
		Tri t = d_kb.getMesh().getTri(p);
		if (t == null || !d_kb.getMesh().getCloseBoundaries(t, p, d_room, r, PathFilters.filterEdges(EdgeFilters.acceptAll())).isEmpty())
			return false;
		for (OccAgent a : d_kb.getActiveAgents()) {
			Occupant o = a.getOcc();
			if (Math.abs(o.loc.z - p.z) < 1.5 && Math.hypot(o.loc.x - p.x, o.loc.y - p.y) < r + o.bodyShape.getOccRadius())
				return false;
		}
		return true;
	}

	/** The smallest radius against walls any of its occupants can have. */
	public double getMinGeomRadius() {
		double r = Double.MAX_VALUE;
		for (OccProfileSim p : d_profiles)
			r = Math.min(r, p.getOccWidthRange(true)[0] / 2);
		return r;
	}

	/** The behaviours its occupants may follow. */
	public List<BehaviorSim> getBehaviors() {
		return d_behaviors;
	}

	/** Hands c the value of prop in each profile the source's future occupants may get. */
	public <T> void getFutureProfileValues(IPropertySet.Prop<T> prop, Consumer<T> c) {
		for (OccProfileSim p : d_profiles)
			c.accept(p.getProperty(prop));
	}

	/** A note of how far the source has got: the occupants added, and whether any were due. */
	public IProgressNote getProgress(KB kb) {
		return new Progress(d_added, d_added >= due(kb.getCurrentSimTime()));
	}

	/** Progress: more occupants added, or none waiting to be. */
	private static class Progress implements IProgressNote, Serializable {
		private static final long serialVersionUID = 1L;
		private final int d_added;
		private final boolean d_upToDate;

		Progress(int added, boolean upToDate) {
			d_added = added;
			d_upToDate = upToDate;
		}

		@Override
		public boolean isMakingProgress(KB kb, Object src, IProgressNote old) {
			return d_upToDate || d_added > ((Progress) old).d_added;
		}
	}
}
