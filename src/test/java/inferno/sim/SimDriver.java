package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.sim.profiling.TimeAccum;

import java.util.List;
import java.util.concurrent.ExecutionException;

import merlin.data.MerlinData;

/**
 * Test helper: advances a KB with the calls {@link Engine}'s loop makes, in its order (groups,
 * assisted-evacuation teams, occupant finder, door queue estimates, steering, assistants' steering,
 * movement, node counts, doors, elevators, cycle breaker, goals, time), without the engine itself.
 */
public class SimDriver {
	public final KB kb;
	public final Param p;
	/**
	 * Starts at 0, so the cycle breaker runs on the first step and then every d_cbInterval of sim
	 * time.
	 */
	private double d_nextCb;
	/**
	 * Negative infinity makes the first step update the door queues, whatever the start time.
	 */
	private double d_nextDoorQueueUpdate = Double.NEGATIVE_INFINITY;
	private final double d_cbInterval;
	/** The engine the sources hand their new occupants to (a model with sources needs one). */
	public Engine engine;

	public SimDriver(KB kb) {
		this.kb = kb;
		p = kb.getParams();
		kb.setDt(p.dt_init);
		// This accumulator is static and shared. It is created only when none exists yet, so an
		// existing one is kept.
		if (Engine.TIME_ACCUM == null)
			Engine.TIME_ACCUM = new TimeAccum();
		kb.getPathEstimates().init();
		for (OccGroup g : kb.getOccupantGroups())
			g.update(kb);
		List<OccAgent> agents = kb.getAgents();
		// An agent that cannot be placed stops the setup here instead of failing later inside a
		// step.
		for (OccAgent a : agents)
			if (!a.init(kb, p))
				throw new IllegalStateException("agent off the mesh: " + a.getName());
		for (ANode n : kb.getNodes())
			n.updateOccupantCounts(kb);
		d_cbInterval = CycleBreaker.getUpdateInterval(agents);
	}

	/** The world of model md in the given mode. */
	public static KB importWorld(MerlinData md, boolean steering, boolean collisions) {
		KB kb = ModelImport.buildKB(md);
		Param p = new Param();
		p.reactive_steering = steering;
		p.handle_collisions = collisions;
		kb.setParams(p);
		return kb;
	}

	/** One time step. */
	public void step() {
		double dt = kb.getDt();
		for (OccSource s : kb.getOccSources())
			s.update(engine, dt);
		List<OccAgent> agents = kb.getAgents();
		for (OccGroupType t : kb.getOccupantGroupTypes())
			t.update(kb);
		for (OccGroup g : kb.getOccupantGroups())
			g.update(kb);
		for (AssistedEvacTeam t : kb.getAssistedEvacTeams())
			t.update(kb);
		if (p.handle_collisions)
			kb.updateOccFinder(dt);
		// The 1e-6 slack lets a due time still count when the summed time steps fall a hair short
		// of it.
		if (d_nextDoorQueueUpdate <= kb.getCurrentSimTime() + 1e-6) {
			try {
				kb.getPathEstimates().updateDoorQueues();
			} catch (ExecutionException e) {
				throw new IllegalStateException(e);
			}
			d_nextDoorQueueUpdate = kb.getCurrentSimTime() + p.door_queue_update_interval;
		}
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
		kb.getElevatorModel().update(kb);
		// The next run is the last due time plus the interval, not now plus the interval, so runs
		// stay on a fixed grid. After a step longer than the interval it runs every step until it
		// catches up.
		if (d_nextCb <= kb.getCurrentSimTime()) {
			kb.getCycleBreaker().resolve(kb, dt, agents);
			d_nextCb += d_cbInterval;
		}
		for (OccAgent a : agents)
			if (!a.isDone())
				a.getAiCore().update(null, kb, a);
		// Time advances last, so every call in the step sees the time the step started at.
		kb.setCurrentSimTime(kb.getCurrentSimTime() + dt);
	}

	/** Steps until every agent is done or tMax passes; returns whether all are done. */
	public boolean run(double tMax) {
		while (kb.getCurrentSimTime() < tMax) {
			// This is checked before each step, so a world that is already finished takes no step.
			// Sources must be finished too, since they can still add occupants.
			if (kb.getAgents().stream().allMatch(OccAgent::isDone) && kb.checkOccSourcesFinished())
				return true;
			step();
		}
		// Reaching tMax reports the state at that moment instead of failing.
		return kb.getAgents().stream().allMatch(OccAgent::isDone) && kb.checkOccSourcesFinished();
	}
}
