package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.CylinderShape;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.ai.AssistedEvacTeam;

import java.util.List;
import java.util.Random;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;

import org.jscience.physics.units.SI;

/**
 * Test helper: advances a KB with the calls {@link Engine}'s loop makes, in its order (occupant
 * finder, steering, assistants' steering, movement, node counts, doors, cycle breaker, goals, time), without the engine
 * itself.
 */
public class SimDriver {
	public final KB kb;
	public final Param p;
	private double d_nextCb;
	private final double d_cbInterval;

	public SimDriver(KB kb) {
		this.kb = kb;
		p = kb.getParams();
		kb.setDt(p.dt_init);
		List<OccAgent> agents = kb.getAgents();
		for (OccAgent a : agents)
			if (!a.init(kb, p))
				throw new IllegalStateException("agent off the mesh: " + a.getName());
		for (ANode n : kb.getNodes())
			n.updateOccupantCounts(kb);
		d_cbInterval = CycleBreaker.getUpdateInterval(agents);
	}

	/**
	 * The world of model md in the given mode, its occupants given their profiles' body, height and
	 * speed (drawn with their seeds) and the default profile's other values, as
	 * {@code OccProfileSim.applyToOcc} does until that is in the build.
	 */
	public static KB importWorld(MerlinData md, boolean steering, boolean collisions) {
		KB kb = ModelImport.buildKB(md);
		Param p = new Param();
		p.reactive_steering = steering;
		p.handle_collisions = collisions;
		kb.setParams(p);
		List<EgressAgent> eas = md.agents.flatten(EgressAgent.class);
		for (OccAgent a : kb.getAgents()) {
			Occupant o = a.getOcc();
			OccProfile prof = eas.get(o.id).getProfile();
			Random r = new Random(o.rseed);
			double w = prof.get(OccProfile.PROP_SHOULDER_WIDTH).getValue(r).get(SI.METER);
			double h = prof.get(OccProfile.PROP_HEIGHT).getValue(r).get(SI.METER);
			if (!(o.bodyShape instanceof PolygonShape))
				o.bodyShape = new CylinderShape(o.loc, w / 2, w / 2, h, o.orient, o.id);
			o.maxVel = (float) prof.get(OccProfile.PROP_MAXVEL).getValue(r).get(SI.METER.divide(SI.SECOND));
			o.fundamental = KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM;
			o.stairSpeed = KnownFuncs.SFPE_STAIR_SPEED;
			o.rampSpeed = KnownFuncs.SFPE_RAMP_SPEED;
			o.accelFactor = 1 / 1.1f;
			o.minSqueezeFactor = 0.7f;
			o.persistTime = 1;
			o.reacTime = 0.5f;
			o.comfortDist = 0.08f;
			o.boundaryLayer = 0.15f;
			o.priority = OccPriority.init(0, r.nextDouble());
		}
		return kb;
	}

	/** One time step. */
	public void step() {
		double dt = kb.getDt();
		List<OccAgent> agents = kb.getAgents();
		for (AssistedEvacTeam t : kb.getAssistedEvacTeams())
			t.update(kb);
		if (p.handle_collisions)
			kb.updateOccFinder(dt);
		for (OccAgent a : agents)
			if (!a.isDone())
				a.preMove(kb, p, dt);
		for (OccAgent a : agents)
			if (!a.isDone())
				a.getAssistedEvacClientModule().ifPresent(m -> m.preMoveAssistedEvacClients(kb));
		for (OccAgent a : agents)
			if (!a.isDone())
				a.update(kb, p, dt);
		for (ANode n : kb.getNodes())
			n.updateOccupantCounts(kb);
		kb.updateDoors(dt);
		if (d_nextCb <= kb.getCurrentSimTime()) {
			kb.getCycleBreaker().resolve(kb, dt, agents);
			d_nextCb += d_cbInterval;
		}
		for (OccAgent a : agents)
			if (!a.isDone())
				a.getAiCore().update(null, kb, a);
		kb.setCurrentSimTime(kb.getCurrentSimTime() + dt);
	}

	/** Steps until every agent is done or tMax passes; returns whether all are done. */
	public boolean run(double tMax) {
		while (kb.getCurrentSimTime() < tMax) {
			if (kb.getAgents().stream().allMatch(OccAgent::isDone))
				return true;
			step();
		}
		return kb.getAgents().stream().allMatch(OccAgent::isDone);
	}
}
