package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Vector3d;

/**
 * Estimates, for one occupant, the time to reach a local target: the walk, and the wait in the
 * queue of the target's door.
 */
public abstract class LocalTimeEstimate implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Forgets what was observed so far. */
	public abstract void clearAllMemory();

	/** Takes in the doors' flow since the last update, for the targets still considered. */
	public abstract void updateEstimates(KB kb, Collection<? extends ILocalTarget> targets);

	/**
	 * The time (s, at most max) the agent, localDist from door, waits to cross it in direction dir;
	 * +infinity when the door passes nobody. tChosen is when the agent chose the door (+infinity if it
	 * has not), tNow the current time.
	 */
	public abstract double getQueueTime(KB kb, OccAgent agent, WingedEdge door, DoorDir dir, double localDist, double max, double tChosen, double tNow);

	/** The time (s) the agent takes to walk dist at its speed where it stands. */
	public double getTravelTime(KB kb, OccAgent agent, double dist) {
		double speed = OccAgent.getMaxVel(kb, agent.getOcc(), (Vector3d) null);
		return speed > 0 ? dist / speed : Double.POSITIVE_INFINITY;
	}

	/**
	 * Queue time from the queue's size: when occupants ahead of the agent queue for the door (or the
	 * agent itself does), it waits for everyone ahead of it to pass, at the door's flow rate as this
	 * estimator has observed it since it began watching the door.
	 */
	public static class QueueSizes extends LocalTimeEstimate {
		private static final long serialVersionUID = 1L;

		private final Map<DoorQueueEstimate.OccQueue, DoorQueueEstimate.DoorFlowrate> d_flows = new IdentityHashMap<>();

		@Override
		public void clearAllMemory() {
			d_flows.clear();
		}

		@Override
		public void updateEstimates(KB kb, Collection<? extends ILocalTarget> targets) {
			Set<ANode> doors = new HashSet<>();
			for (ILocalTarget t : targets)
				if (t instanceof LocalDoorTarget)
					doors.add(((LocalDoorTarget) t).door.data.node);
			d_flows.entrySet().removeIf(e -> !doors.contains(e.getValue().door));
			for (Map.Entry<DoorQueueEstimate.OccQueue, DoorQueueEstimate.DoorFlowrate> e : d_flows.entrySet())
				e.getValue().record(kb, e.getKey().getQueueBegin() != -1);
		}

		@Override
		public double getQueueTime(KB kb, OccAgent agent, WingedEdge door, DoorDir dir, double localDist, double max, double tChosen, double tNow) {
			DoorQueueEstimate.OccQueue q = kb.getPathEstimates().getQueue(door).getQueue(dir);
			int pos = q.getQueuePosition(agent, localDist);
			if (pos < 0)
				pos = -pos - 1;
			int begin = q.getQueueBegin();
			boolean queuing = (begin >= 0 && begin < pos) || DoorQueueEstimate.OccQueue.isQueuing(kb, agent, tChosen, 0.1, 2, door.data.node);
			if (!queuing || pos == 0)
				return 0;
			double flow = d_flows.computeIfAbsent(q, k -> k.newFilteredFlowrate(kb, kb.getParams().door_flowrate_f0, kb.getParams().door_flowrate_Q)).getOptimistic();
			return flow > 0 ? Math.min(max, pos / flow) : max;
		}
	}
}
