/*
 * Plans a route to whichever of a fixed list of goals gives the shortest generated path. getPath
 * sorts the goals by an estimated minimum distance and runs PathGen for each one, passing the best
 * length found so far as the abort distance. It keeps the shortest result and turns the edges that
 * path crosses into a door filter, which getTransientEdgeFilter then returns. needsNewPath is true
 * only until getPath has run once. The static helpers build edge goals for an exit, convert
 * PathGen output into seek points, and build the door filter.
 */
package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

/** Compute shortest path from agent's current location to supplied goals. */
public class Shortest implements Serializable, IPathPlanner
{
	static final long serialVersionUID=1L;

	private final List<? extends PathGen.IPathGoal> d_goals;
	/**
	 * Set by getPath even when no path is found, so needsNewPath stops asking for a repath after
	 * the first attempt.
	 */
	private boolean d_firstGen = false;
	/**
	 * Starts by accepting every edge and is replaced only after getPath returns a usable path.
	 */
	private Predicate<WingedEdge> d_edgeFilter;


	public Shortest(List<? extends PathGen.IPathGoal> goals)
	{
		d_goals = goals;
		d_edgeFilter = Filters.acceptAll();
	}

	public Shortest(PathGen.IPathGoal goal)
	{
		this(Arrays.asList(goal));
	}

	@Override
	public void doorCrossed(double t, OccAgent agent, DoorQueue queue)
	{
		// No work
	}

	@Override
	public boolean needsNewPath(
			KB kb, OccAgent agent, double lastRepathTime)
	{
		return !d_firstGen;
	}

	/**
	 * Wraps each goal edge near the exit's nodes as an EdgeGoal. When exit.nodes is null,
	 * getGoalEdges is called with null instead, which this code treats as asking for all goal
	 * edges.
	 */
	public static List<PathGen.EdgeGoal> getExitGoals(
			KB kb, ExitGoal exit)
	{
		Mesh navMesh = kb.getMesh();

		// Search triangles containing exit-nodes to get all exiting edges
		List<WingedEdge> exitEdges = new ArrayList<>();
		if (exit.nodes != null) {
			for (ANode n : exit.nodes) {
				exitEdges.addAll(navMesh.getGoalEdges(n));
			}
		}
		else {
			// No nodes specified: use all goal edges.
			exitEdges.addAll(navMesh.getGoalEdges(null));
		}

		List<PathGen.EdgeGoal> goals = new ArrayList<>(exitEdges.size());
		for (WingedEdge goalEdge : exitEdges) {
			goals.add(new PathGen.EdgeGoal(goalEdge));
		}

		return goals;
	}

	/**
	 * Create a path to the shortest-goal.
	 */
	@Override
	public IPath getPath(KB kb, OccAgent oa, boolean forceNewPath)
	{
		TriPoint loc = oa.getLoc();
		double minDistToWall = oa.getGeometryRadius();

		double minD = Double.MAX_VALUE;
		IPath minPath = null;
		List<TriEdge> minEdgePath = null;

		// The goals are copied before sorting, so d_goals keeps its order. Sorting
		// nearest-estimate first lets an early short path lower minD, which later createPath calls
		// receive as abortDist.
		List<PathGen.IPathGoal> sorted = new ArrayList<>(d_goals);
		Collections.sort(sorted,
			new IncreasingDist(
				kb.getMesh(), oa.getGeometryRadius(), loc.p));

		Predicate<PathChange> pathFilter = oa.generatePathFilter(
				kb, Filters.acceptAll(Tri.class), EdgeFilters.acceptAll(),
				OccAgent.PathFilterType.LOCAL);

		for (PathGen.IPathGoal goal : sorted) {

			Pair<IPath, List<TriEdge>> rawPath =
				createPath(kb, oa, goal, minDistToWall, minD, pathFilter);
			if (rawPath == null) continue;

			// Select the shortest path.
			double len = rawPath.v1.length(true);
			// The strict less-than keeps the earlier goal when two paths have equal length.
			if (len < minD) {
				minD = len;
				minPath = rawPath.v1;
				minEdgePath = rawPath.v2;
			}
		}

		d_firstGen = true;

		// A path of fewer than two points gives nothing to steer along, so it counts as no path,
		// and d_edgeFilter keeps its previous value.
		if ((minPath == null) || (minPath.getNumPoints(false) < 2)) {
			return null;
		}

		assert (minEdgePath != null);
		// Restricts later door crossings to the doors on the chosen route.
		d_edgeFilter = createEdgeFilter(kb, oa, minEdgePath);

		return minPath;
	}

	/** Return the filter of door edges allowed by the agent's current
	 * path. */
	@Override
	public Predicate<WingedEdge> getTransientEdgeFilter(
			KB kb, OccAgent agent)
	{
		return d_edgeFilter;
	}

	/**
	 * Builds the same local path filter that getPath builds inline.
	 */
	public static Predicate<PathChange> getPathFilter(KB kb, OccAgent agent)
	{
		return agent.generatePathFilter(
			kb, Filters.acceptAll(Tri.class), EdgeFilters.acceptAll(),
			OccAgent.PathFilterType.LOCAL);
	}

	/**
	 * Create a Path from agent's current location to goal.
	 *
	 * @param goal Destination goal.
	 * @return Path to goal and the edges it crosses, null if no path.
	 */
	public static Pair<IPath, List<TriEdge>> createPath(
			KB kb, OccAgent agent, PathGen.IPathGoal goal,
			double minDistToWall, double abortDist,
			Predicate<PathChange> pathFilter)
	{
		Occupant occ = agent.getOcc();
		Pair<List<TriPoint>, List<TriEdge>> pathGenRes =
			PathGen.getPath(
				kb.getMesh(), occ.tri, null, null,
				occ.loc, goal, minDistToWall, abortDist,
				pathFilter);
		// PathGen can fail either with a null pair or with a null point list, and both mean there
		// is no path to this goal.
		if ((pathGenRes == null) || (pathGenRes.v1 == null)) return null;
		List<TriPoint> pathPoints = pathGenRes.v1;

		assert !pathPoints.isEmpty();

		IPath path = null;
		// For a point goal, every path point becomes a waypoint and the goal point is appended, so
		// 3 path points give 4 seeks.
		if (goal instanceof PathGen.PointGoal) {
			// Generate the list of points comprising the path
			ArrayList<IPathSeek> seekPts = new ArrayList<>(pathPoints.size()+1);
			for (int m=0; m<pathPoints.size(); m++) {
				seekPts.add(new WaypointSeek(
					pathPoints.get(m), EdgeFilters.acceptAll()));
			}
			seekPts.add(new WaypointSeek(
				((PathGen.PointGoal) goal).getTriPoint(), EdgeFilters.acceptAll()));
			path = new Path(seekPts);
		}
		else if (goal instanceof PathGen.EdgeGoal) {
			PathGen.EdgeGoal eg = (PathGen.EdgeGoal) goal;
			ArrayList<IPathSeek> seekPts = new ArrayList<>(pathPoints.size());
			// For an edge goal, all points but the last become waypoints and the last becomes an
			// ExitSeek on the goal edge, so 3 points give 2 waypoints plus 1 exit seek.
			for (int m=0; m<pathPoints.size()-1; m++) {
				seekPts.add(
					new WaypointSeek(pathPoints.get(m), EdgeFilters.acceptAll()));
			}
			seekPts.add(new ExitSeek(kb.getMesh(), eg.edge, pathPoints.get(pathPoints.size()-1),
				agent.getGeometryRadius(), EdgeFilters.acceptAll()));
			path = new Path(seekPts);
		}
		else { assert(false); return null; }

		return new Pair<IPath, List<TriEdge>>(path, pathGenRes.v2);
	}

	public static Predicate<WingedEdge> createEdgeFilter(
			KB kb, OccAgent oa, List<TriEdge> edgePath)
	{
		// An identity set matches edges by reference, not by equals.
		Set<WingedEdge> allowedDoors =
			new IdentityHashSet<>(edgePath.size());
		for (TriEdge tedge : edgePath) {
			if (tedge.edge.isDoor()) {
				allowedDoors.add(tedge.edge);
			}
		}

		// Only door edges on the chosen path pass, further narrowed by filterDangerous using the
		// occupant's one-way door setting.
		return EdgeFilters.filterDangerous(
			Filters.accept(allowedDoors), oa.getOcc().obeyOnewayDoors);
	}

	private static class IncreasingDist implements Comparator<PathGen.IPathGoal>
	{
		private final Mesh.SplitEdge[] d_sedges;
		private Point3d d_pt;

		public IncreasingDist(
			Mesh mesh, double radius, Point3d pt)
		{
			d_pt = pt;
			// The edges shortened by the agent radius are fetched once per sort rather than on
			// every comparison.
			d_sedges = mesh.getShortenedEdges(radius);
		}

		@Override
		public int compare(PathGen.IPathGoal g1, PathGen.IPathGoal g2)
		{
			double d1 = g1.getMinDistance(d_sedges, d_pt);
			double d2 = g2.getMinDistance(d_sedges, d_pt);
			return Double.compare(d1, d2);
		}
	}
}
