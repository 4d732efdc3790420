/*
 * Builds a two-point straight path from the agent's current location to an anchor point fixed when
 * the planner is created. It never asks for a repath, accepts every edge and ignores door
 * crossings.
 */
package inferno.sim.steering;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.WaypointSeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;

/** Head straight to a fixed anchor point taken from the goal. */
public class WanderNear implements IPathPlanner, Serializable
{
	static final long serialVersionUID = 1;

	private final ISeekGoalInstance d_goal;
	private final TriPoint anchor;

	public WanderNear(KB kb, OccAgent agent, ISeekGoalInstance goal)
	{
		d_goal = goal;
		// The seek point is evaluated only once, here, and every later getPath call reuses it.
		anchor = goal.getSeekPoint(kb, agent);
	}

	@Override
	public IPath getPath(KB kb, OccAgent agent, boolean forceNewPath)
	{
		ArrayList<IPathSeek> seekPts = new ArrayList<>(2);
		// The start is the agent's location at call time, so each call rebuilds the line from
		// wherever the agent stands.
		seekPts.add(new WaypointSeek(agent.getLoc(), Filters.acceptAll()));
		seekPts.add(new WaypointSeek(anchor, Filters.acceptAll()));
		return new Path(seekPts);
	}

	@Override
	public boolean needsNewPath(KB kb, OccAgent agent, double lastRepathTime)
	{
		return false;
	}

	@Override
	public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent)
	{
		return Filters.acceptAll();
	}

	@Override
	public void doorCrossed(double t, OccAgent agent, DoorQueue queue)
	{
	}

}
