package inferno.sim.steering.locallyquickest;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

public class LocalDoorCosts {

	// returns the weighted cost for the agent of choosing a door: the larger of the
	// local queue and travel costs, plus the cost of the tail to the goal

	public static double getCost(final KB kb, final OccAgent agent, final boolean isCurrDoor, final double distTravelled, final double localDist, final double tailDist, final double localQueueTime, final double localTravelTime, final LocallyQuickest.TargetInfo targetInfo) {
		
		final Occupant occ = agent.getOcc();
		
		// The penalty grows exponentially with distance already walked and is 1 when distTravelled
		// is 0; e.g. a factor of 0.01 over 100 m gives about 2.72.
		final double distPenalty = Math.exp(occ.distTravelledFactor * distTravelled);
		final double queueHelper = isCurrDoor ? occ.currDoorFactor : 1.0;
		// Queue and travel time overlap, so only the larger counts; currDoorFactor scales only the
		// queue term, and only for the agent's current door.
		final double localCost = Math.max(queueHelper * occ.localQueueTimeFactor * localQueueTime, distPenalty * occ.localTravelTimeFactor * localTravelTime);
		
		final double tailTime = targetInfo.getTailTime(kb.getElevatorModel(), agent.getOcc());
		final double tailCost = distPenalty * occ.tailTimeFactor * tailTime;
		
		return localCost + tailCost;
	}
}
