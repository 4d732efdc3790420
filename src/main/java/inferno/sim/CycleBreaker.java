package inferno.sim;

import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.sim.steering.inverse.InvSteerUtil;
import inferno.util.AgentSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * A class that handles the process of detecting non-moving agents and breaking
 * cycles of deadlocked agents by selecting one agent from the cycle to raise
 * priority.
 */
public class CycleBreaker implements Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * Mapping from agent to cycle from which the agent is selected to break
	 */
	private Map<OccAgent, Breaker> d_cycleBreakers = Collections.emptyMap();

	/**
	 * Resolve any deadlocking
	 * 
	 * @param kb
	 *            model
	 * @param dt
	 *            time update interval
	 * @param agents
	 *            set of agent occupants with which to resolve cycles.
	 */
	public void resolve(KB kb, double dt, List<OccAgent> agents) {

		// Do not do any cycle breaking if we do not handle collisions
		if (!kb.getParams().handle_collisions) return;

		// First, find all non-moving cycles
		List<List<OccAgent>> cycles = detectNonMovingCycles(kb, agents);

		// Resolve each cycle found
		Map<OccAgent, Breaker> newBreakers = new LinkedIdentityHashMap<>();
		for (List<OccAgent> cycle : cycles) {
			resolveCycle(kb, dt, cycle, d_cycleBreakers, newBreakers);
		}
		// Breakers from the previous call are kept only as a reference while choosing winners. An
		// agent stays a breaker only if its cycle is found again this round.
		d_cycleBreakers = newBreakers;
	}

	/**
	 * For each agent in the occupant list, detect a cycle of non-moving agents.
	 * There may be duplicates in the list of cycles, but they should not.
	 * 
	 * @param kb
	 *            model
	 * @param agents
	 *            list of agents to check for cycles
	 */
	private static List<List<OccAgent>> detectNonMovingCycles(KB kb,
			List<OccAgent> agents) {
		Set<OccAgent> testedAgents = new AgentSet(agents.size());
		List<List<OccAgent>> cycles = new ArrayList<>();
		for (OccAgent agent : agents) {
			List<OccAgent> cycle = detectCycle(kb, agent, testedAgents);
			if (!cycle.isEmpty()) {
				cycles.add(cycle);
			}
		}
		return cycles;
	}

	/**
	 * Follow the trail of agents starting at the seed agent until cycle is
	 * detected. ASSUMPTION: every agent contributes something to the cycle. The
	 * found cycle is necessarily a part of this trail.
	 * 
	 * @param kb
	 *            model
	 * @param seed
	 *            seed agent from which to start agent trail for cycle detection
	 * @param testedAgents
	 *            set of agents known to be not in a cycle or already found to
	 *            be in a cycle
	 */
	private static List<OccAgent> detectCycle(KB kb, OccAgent seed,
			Set<OccAgent> testedAgents) {

		if (testedAgents.contains(seed)) return Collections.emptyList();

		OccAgent agent = seed;
		Set<OccAgent> closed = new AgentSet();
		closed.add(agent);

		// testedAgents is shared across seeds, so a trail stops at any agent walked from an
		// earlier seed. Each cycle is therefore reported at most once per call, and agents only
		// leading into it yield an empty list.
		while (agent != null && testedAgents.add(agent)) {
			agent = getStopAgent(kb, agent);
			if (agent != null) {
				// A repeat means the trail has closed on itself. The repeated agent is on the
				// cycle, and any lead-in agents before it are left out.
				if (!closed.add(agent)) {
					// Exiting loop; agent contributing to cycle.

					// follow the agent stopped behind us until we're back to
					// the first
					return getCycle(agent);
				}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Follow the trail of agents back to the first to make a list of the cycle
	 * agents
	 * 
	 * @param first
	 *            first of agents that won't repeat
	 */
	private static List<OccAgent> getCycle(OccAgent first) {
		List<OccAgent> cycle = new ArrayList<>();
		cycle.add(first);

		// Terminates because the stop-agent walk already showed that following getAvoidOcc from
		// first returns to first.
		for (OccAgent curr = first.getAvoidOcc(); curr != first; curr = curr
				.getAvoidOcc()) {
			cycle.add(curr);
		}
		return cycle;
	}

	/**
	 * Get the agent associated with the specified agent if the specified agent
	 * is blocked.
	 */
	private static OccAgent getStopAgent(KB kb, OccAgent agent) {
		// A trail ends at an agent that is not stuck or already has locally highest priority.
		// Cycles containing such an agent are never reported.
		return agent.isStuck(kb)
				&& !OccPriority.isLocallyHighest(agent.getPriority(kb))
						? agent.getAvoidOcc()
						: null;
	}

	/**
	 * Resolve a single cycle of agents
	 * 
	 * @param kb
	 *            model
	 * @param dt
	 *            time update interval
	 * @param cycle
	 *            ordered list of agents in a deadlocking cycle
	 * @param oldBreakers
	 *            previous cycle breakers (for reference when choosing a winner
	 *            from the cycle)
	 * @param newBreakers
	 *            new cycle breaker entries
	 */
	private static void resolveCycle(KB kb, double dt, List<OccAgent> cycle,
			Map<OccAgent, Breaker> oldBreakers,
			Map<OccAgent, Breaker> newBreakers) {

		assert !cycle.isEmpty()
				&& cycle.get(cycle.size() - 1).getAvoidOcc() == cycle.get(0);

		// Now choose a winner from the cycle
		OccAgent winner = getCycleWinner(kb, cycle, oldBreakers);
		assert winner != null;

		// Now record the winner and all the losers so that we can continue to
		// give them priority.
		newBreakers.put(winner,
				new Breaker(winner.getPos(), new LinkedIdentityHashSet<>(cycle)));
	}

	/**
	 * Get a single winner to be top priority from the list of agents at risk of
	 * deadlock. Priority is given to agents encountering tight situations.
	 * 
	 * @param kb
	 *            model
	 */
	private static OccAgent getCycleWinner(KB kb, List<OccAgent> cycle,
			Map<OccAgent, Breaker> oldBreakers) {

		assert !cycle.isEmpty();

		// An agent counts only if its raised priority began strictly before the current sim time.
		Predicate<OccAgent> eligibleFilter = c -> InvSteerUtil
				.getSteerMeta(c).tRaisedPriorityBegin < kb.getCurrentSimTime();

		/*
		 * If any agent is still pushing into the last winner, return that
		 * agent.
		 */
		List<OccAgent> winners = Collections.emptyList();
		for (OccAgent agent : cycle) {
			if (!eligibleFilter.test(agent)) continue;
			// lastLoc is the agent's position when it last won. Having moved away from it by more
			// than 1e-6 means it is still making progress, so it is kept.
			Breaker breaker = oldBreakers.get(agent);
			// ignore if the agent never has priority
			if (breaker == null) continue;
			// person has stopped pushing into the old person
			if (agent.getPos().epsilonEquals(breaker.lastLoc, 1e-6)) continue;
			// person is still shoving old person
			if (winners.isEmpty()) {
				// The empty list is immutable, so a real list must replace it before the first
				// add.
				winners = new ArrayList<>();
			}
			winners.add(agent);
		}

		// if we have a shover, shove it
		if (winners.size() == 1) return winners.get(0);
		// Otherwise if we have other options, use those as the list
		else if (!winners.isEmpty()) cycle = winners;
		else {
			/*
			 * 1. NO PRIOR WINNER STILL IN MOTION. a. If any agent is entering
			 * another's goal, return that agent.
			 * 
			 * 2. We have several agents that can pass. Prioritize agents
			 * passing into a congested area. a. If this agent has congestion
			 * towards the goal and any other agent dooesn't, prioritize that
			 * agent (amongst those not the current winner for count math b/c
			 * not in motion)
			 */
			for (OccAgent occ1 : cycle) {
				// The candidate is the agent being avoided (occ2). It qualifies when occ1 is
				// entering or leaving goal space relative to occ2, but occ2 is not doing so
				// relative to the agent it avoids.
				OccAgent occ2 = occ1.getAvoidOcc();
				if (!eligibleFilter.test(occ2)) continue;
				if ((InvSteerUtil.isLeavingGoalSpace(kb, occ1, occ2)
						|| InvSteerUtil.isSeekingGoalSpace(kb, occ1, occ2))
						&& !InvSteerUtil.isLeavingGoalSpace(kb, occ2,
								occ2.getAvoidOcc())
						&& !InvSteerUtil.isSeekingGoalSpace(kb, occ2,
								occ2.getAvoidOcc())) {
					if (winners.isEmpty()) {
						winners = new ArrayList<>();
					}
					winners.add(occ2);
				}
			}

			// if we have a special case winner, return the winner.
			if (winners.size() == 1) return winners.get(0);
			else if (!winners.isEmpty()) cycle = winners;

		}

		/*
		 * 3. In cycle, check if any agent has a collision path with the next
		 * 
		 * a. If seek paths collide, prioritize the agent whose colliding path
		 * end is closest to it.
		 * 
		 * b. If no seek curves collide, check if heading dir in way of next
		 * agent
		 * 
		 * c. If no seek curves collide, and no "head off" cases, prioritizing
		 * by person parament and UID as tiebreaks.
		 */
		List<OccAgent> minPathCrossAgents = new ArrayList<>();
		double minPathCrossDistSq = Double.MAX_VALUE;
		List<OccAgent> minInTheWayAgents = new ArrayList<>();
		double minInTheWayFactor = Double.MAX_VALUE;
		Vector3d dir;

		for (int m = 0; m < cycle.size(); m++) {
			OccAgent agent1 = cycle.get(m);
			// ignore due to block movement priority
			if (!eligibleFilter.test(agent1)) continue;

			OccAgent agent2 = cycle.get((m + 1) % cycle.size());
			Point3d[] isects = isectSeekCurves(agent1, agent2);
			if (isects != null) {
				double dist1Sq = agent1.getPos().distanceSquared(isects[0]);
				// Ties are kept, and only a strictly smaller distance clears the list.
				if (dist1Sq <= minPathCrossDistSq) {
					if (dist1Sq < minPathCrossDistSq) {
						minPathCrossAgents.clear();
					}
					minPathCrossAgents.add(agent1);

					minPathCrossDistSq = dist1Sq;
				}
			} else if (minPathCrossAgents.isEmpty()) {
				dir = getNormalizedPathTan(agent1);
				if (dir != null) {
					// next agent not in way
					Vector3d dir2 = Util3D.vectorN(agent1.getPos(),
							agent2.getPos());
					// Both vectors are unit length, so the factor lies in [-1, 1]. The smallest
					// wins, meaning the agent heading most away from the next one; for example, -1
					// means moving directly away.
					double inTheWayFactor = dir.dot(dir2);

					if (inTheWayFactor <= minInTheWayFactor) {
						if (inTheWayFactor != minInTheWayFactor) {
							minInTheWayAgents.clear();
						}
						minInTheWayAgents.add(agent1);
						minInTheWayFactor = inTheWayFactor;
					}
				}
			}
		}

		winners = cycle;
		if (!minInTheWayAgents.isEmpty()) {
			winners = minInTheWayAgents;
		}
		if (!minPathCrossAgents.isEmpty()) {
			winners = minPathCrossAgents;
		}
		assert !winners.isEmpty();

		// if the winner isn't from the special priority, return them the winner
		if (winners.size() == 1) {
			return winners.get(0);
		}

		/*
		 * 4. For the string of agents built above, find the most important
		 * priority. Tiebreak on id.
		 */
		double min = Integer.MAX_VALUE;
		OccAgent winner = null;
		for (OccAgent agent : winners) {
			Occupant challenger = agent.getOcc();
			if (challenger.priority < min || (winner != null
					&& challenger.priority == min && challenger.id < winner
							.getOcc().id)) {
				min = challenger.priority;
				winner = agent;
			}
		}
		assert winner != null;

		return winner;
	}

	private static Point3d[] isectSeekCurves(OccAgent agent1,
			OccAgent agent2) {
		Vector3d dir1 = getNormalizedPathTan(agent1);
		if (dir1 == null) return null;
		Vector3d dir2 = getNormalizedPathTan(agent2);
		if (dir2 == null) return null;
		double[] isect = Inter3D.lineLineProximityT(agent1.getPos(), dir1,
				agent2.getPos(), dir2, 1e-6);
		// Only crossings ahead of both agents (positive line parameters) count. isect[0] is the
		// parameter along agent1's line.
		if (isect == null || isect[0] <= 0 || isect[1] <= 0) return null;

		return new Point3d[] { Util3D.linePoint(agent1.getPos(), dir1,
				isect[0]), Util3D.linePoint(agent2.getPos(), dir2, isect[1]) };
	}

	private static Vector3d getNormalizedPathTan(OccAgent agent) {
		IParametric3D sc = agent.getSeekCurve();
		if (sc == null) return null;
		Vector3d dir = sc.getTangent(0);

		double lensq = dir.lengthSquared();
		if (lensq == 0) return null;

		// With a unit direction, line parameters equal distances and dot products are cosines.
		dir.scale(1 / Math.sqrt(lensq));
		return dir;
	}

	/**
	 * Get the interval with which to check the cycle breaker for the given set
	 * of occupant agents.
	 */
	public static double getUpdateInterval(List<OccAgent> agents) {
		double minPersist = Double.MAX_VALUE;
		// Go through each occupant
		for (OccAgent agent : agents) {
			minPersist = Math.min(agent.getOcc().persistTime, minPersist);
		}
		// The interval is half the minimum persist time
		double interval = Math.min(0.5, minPersist / 2);
		return interval;
	}

	/**
	 * Return true if specified agent is a cycle breaker
	 */
	public boolean isCycleBreaker(OccAgent agent) {
		return d_cycleBreakers.containsKey(agent);
	}

	/**
	 * For specified agent get the cycle to break
	 */
	public Set<OccAgent> getCycleToBreak(OccAgent agent) {
		// Agents that are not breakers get an empty set.
		return d_cycleBreakers.getOrDefault(agent, s_emptyBreaker).cycle;
	}

	/*
	 * Empty person set for returning
	 */
	private static final Breaker s_emptyBreaker = new Breaker(new Point3d(),
			Collections.emptySet());

	/**
	 * Occupant breaking the cycle and set of other occupant in the cycle
	 */
	private static class Breaker implements Serializable {
		public final Point3d lastLoc;
		public final Set<OccAgent> cycle;

		public Breaker(Point3d lastLoc, Set<OccAgent> cycle) {
			this.lastLoc = lastLoc;
			this.cycle = cycle;
		}
	}
}
