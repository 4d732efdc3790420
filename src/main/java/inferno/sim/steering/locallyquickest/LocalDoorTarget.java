/*
 * Wraps one door edge as a local steering target, deciding whether an agent can reach it, building
 * the path that walks there, and estimating how long reaching it will take. getLocalPath first
 * runs an A* search over the navigation mesh through getPathAStar, turns the result into points
 * and crossed edges, then builds either an exit path, when the global target reports this door as
 * its own local target, or a partial path that steps just past the door and continues along the
 * tail path held in tailInfo. The time estimates add queueing from a LocalTimeEstimate to the wait
 * for a closed door and, for elevator doors, a penalty when the agent will not fit in the car.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.IElevator;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.ElevatorModel;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.PartialPath;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * An {@link ILocalTarget} consisting of a {@link WingedEdge}.
 */
public class LocalDoorTarget implements ILocalTarget, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The door being targeted.
	 */
	public final WingedEdge door;
	
	/**
	 * Flag to tell if this an actual or virtual door.
	 */
	public final boolean isVirtual;
	
	/**
	 * Creates a new {@link LocalDoorTarget} from the given {@link WingedEdge}.
	 */
	public LocalDoorTarget(final WingedEdge door) {
		this(door, false);
	}
	/**
	 * isVirtual is stored for path building only; equals and hashCode ignore it.
	 */
	public LocalDoorTarget(final WingedEdge door, final boolean isVirtual) {
		
		this.door = door;
		this.isVirtual = isVirtual;
		
	}
	
	@Override
	public boolean equals(final Object obj) {
		// Targets compare by door identity alone, so a virtual and a real target on the same door
		// are equal.
		return obj == this || obj instanceof LocalDoorTarget && ((LocalDoorTarget)obj).door == door;
	}

	@Override
	public int hashCode() {
		// Uses only the door, which keeps the hash consistent with equals.
		return 0x9243A834 ^ door.hashCode();
	}

	@Override
	public Vector3d getNaiveDistanceVec(final KB kb, final OccAgent agent, final ANode room) {
		// Samples the precomputed distance field from the room to this door at the agent's current
		// location.
		return kb.getPathEstimates().getDistanceField(kb, room, door).getValue(agent.getLoc());
	}

	@Override
	public boolean isReachable(final KB kb, final OccAgent agent, final Predicate<PathChange> pathPlanningFilter, final IGlobalTarget gTarget, final Estimate.DoorToGoalValue tailInfo) {
		
		final PathGen.IPathGoal g = new PathGen.EdgeGoal(door);
		// getPathAStar returns null for a filtered door that is closed with no future opening, and
		// null fails the instanceof test, so that door counts as unreachable.
		return getPathAStar(kb, agent, pathPlanningFilter, g) instanceof PathGen.AStarSuccess;
	}
	
	@Override
	public LocallyQuickest.LQuickPath getLocalPath(final KB kb, final OccAgent agent, final Predicate<PathChange> pathPlanningFilter, final IGlobalTarget gTarget, final Estimate.DoorToGoalValue tailInfo) {
		
		final PathGen.IPathGoal g = new PathGen.EdgeGoal(door);
		
		final Mesh m = kb.getMesh();
		final Occupant occ = agent.getOcc();
		
		final PathGen.IAStarResult searchResult = getPathAStar(kb, agent, pathPlanningFilter, g);
		if (!(searchResult instanceof PathGen.AStarSuccess)) {
			return null;
		}
		
		// Converts the search result into corner points and crossed triangle edges, keeping the
		// body's geometric radius as clearance.
		final Pair<List<TriPoint>, List<TriEdge>> pathResult = PathGen.getPath(m, occ.tri, occ.loc, g, occ.bodyShape.getGeomRadius(), (PathGen.AStarSuccess) searchResult);
		
		if (pathResult == null) {
			
			return null;
		}
		
		// Copied into a mutable list because the non-goal branch appends an edge from the next
		// room.
		final ArrayList<TriEdge> pathEdges = new ArrayList<>(pathResult.v2);
		final List<TriPoint> pts = pathResult.v1;
		
		final Path p;
		final boolean isGTarget = gTarget.isLocalTarget(this);
		if (isGTarget) {// goal local target
			
			final Predicate<WingedEdge> edgeFilter = getEdgeFilter(pathEdges);
			p = createPathToExit(m, pts, door, occ.bodyShape.getGeomRadius(), edgeFilter);
		}
		else {
			final DoorDir dir = tailInfo.getDir(door);
			assert dir != null;
			
			//need to pick the right edge here because there are potentially two boundary edges in the future room,
			//and we don't want to pick the one in the current room.
			
			
			final TriEdge addEdge = getFirstEdgeInRoom(door, dir);
			// The appended edge lies in the room past the door; its midpoint is the point beyond
			// the door that aims the final door crossing.
			pathEdges.add(addEdge);
			final Point3d ptBeyond = addEdge.edge.base.midpoint();
			
			final Predicate<WingedEdge> edgeFilter = getEdgeFilter(pathEdges);
			p = createPathToInternalDoor(agent, m, pts, door, dir, ptBeyond, edgeFilter, tailInfo);
		}
		
		// The edge list is kept inside the returned LQuickPath, so spare capacity is released
		// here.
		pathEdges.trimToSize();
		
		return new LocallyQuickest.LQuickPath(p, pathEdges);
	}
	
	private static Predicate<WingedEdge> getEdgeFilter(final List<TriEdge> pathEdges) {
		// Collects the node of every door edge the path crosses, and the returned filter is built
		// from exactly those nodes.
		final ArrayList<ANode> allowedDoorNodes = new ArrayList<>(2); 
		for (TriEdge edge : pathEdges) {
			if (edge.edge.isDoor()) {
				allowedDoorNodes.add(edge.edge.data.node);
			}
		}
		allowedDoorNodes.trimToSize();
		return EdgeFilters.filterDoors(Filters.accept(allowedDoorNodes));
	}
	
	public static TriEdge getFirstEdgeInRoom(final WingedEdge edge, final DoorDir dir) {
		
		Tri firstTri;
		// Prefers the triangle past the door in the given direction, falling back to the source
		// triangle when there is none.
		firstTri = edge.getDestTri(dir);
		if (firstTri == null) {
			firstTri = edge.getSrcTri(dir);
		}
		WingedEdge firstEdge = null;
		for (WingedEdgeUse eu : firstTri.eu) {
			// Takes the first edge other than the door, then replaces it with any later
			// non-boundary edge, so the result is the last non-boundary edge if one exists and
			// otherwise the first other edge.
			if (eu.wedge != edge && (firstEdge == null || !eu.wedge.isBoundary())) {
				firstEdge = eu.wedge;
			}
		}
		assert firstEdge != null;
		return new TriEdge(firstTri, firstEdge);
	}
	
	private PathGen.IAStarResult getPathAStar(final KB kb, final OccAgent agent, final Predicate<PathChange> pathPlanningFilter, final PathGen.IPathGoal g) {
		final Occupant occ = agent.getOcc();
		final Mesh m = kb.getMesh();
		
		// A door rejected by the planning filter stops the search only when it is closed and its
		// next opening time is infinite; a door that will reopen is still searched.
		if (!pathPlanningFilter.test(new PathChange(occ.tri, door))) { //disallow going through known closed doors...
			if (door.data.node.isClosed(kb, agent) && Double.isInfinite(door.data.node.getNextOpenTime(kb, agent))) {
					return null;
			}
		}		
		// Double.MAX_VALUE leaves the search cost effectively unbounded.
		return PathGen.getPathAStarDetailed(m, occ.tri, null, null,  occ.loc, g, occ.bodyShape.getGeomRadius(), Double.MAX_VALUE, pathPlanningFilter);
	}
	
	private static Path createPathToExit(final Mesh navMesh, final List<TriPoint> pts, final WingedEdge exitDoor, final double occRadius, final Predicate<WingedEdge> edgeFilter) {

		assert exitDoor.isExit();
		
		// A single point is doubled so the loop still emits one waypoint and the exit seek still
		// has an end point.
		if (pts.size() == 1) {
			pts.add(pts.get(0));
		}
		
		final ArrayList<IPathSeek> path = new ArrayList<>(pts.size());
		
		// Every point but the last becomes a waypoint and the last anchors the ExitSeek; three
		// points give two waypoints and one exit seek.
		for (int m = 0; m < pts.size() - 1; ++m) {
			path.add(new WaypointSeek(pts.get(m), edgeFilter));
		}
		
		path.add(new ExitSeek(navMesh, exitDoor, pts.get(pts.size() - 1), occRadius, edgeFilter));
		return new Path(path);
	}
	
	private Path createPathToInternalDoor(final OccAgent agent, final Mesh navMesh, List<TriPoint> pts, final WingedEdge door, final DoorDir dir, final Point3d ptBeyond, final Predicate<WingedEdge> edgeFilter, final Estimate.DoorToGoalValue tailInfo) {
				
		// Copied first so the duplication below leaves the caller's list untouched.
		pts = new ArrayList<>(pts);
		if (pts.size() == 1) {
			pts.add(pts.get(0));
		}
		
		final ArrayList<IPathSeek> path = new ArrayList<>(pts.size());
		for (int m = 0; m < pts.size() - 1; ++m) {
			// Waypoints carry the door only for a virtual target.
			path.add(new WaypointSeek(pts.get(m), edgeFilter, isVirtual ? door : null));
		}
		
		final TriPoint lastPt = pts.get(pts.size() - 1);
		
		final double occRadius = agent.getGeometryRadius();
		
		// Projects the point beyond onto the door segment, and getEdgeSegment widens it by the
		// agent radius into a crossing segment; when that returns null, the path ends with a plain
		// waypoint instead of a DoorSeek.
		final Point3d segmentPt = Inter3D.nearestPointOnLineSeg(door.base.n1.p, door.base.n2.p, ptBeyond);
		final Point3d[] lastSegment = navMesh.getEdgeSegment(door, segmentPt, occRadius);
		
		if (lastSegment != null) {
			
			Tri destTri = door.getDestTri(dir);
			if (destTri == null) {
				destTri = door.getAdjTri(destTri);
			}
			assert destTri != null;
			final DoorSeek lastSeek = new DoorSeek(door, lastSegment, new TriPoint(destTri, lastPt.p), edgeFilter, isVirtual);
			path.add(lastSeek);
		}
		else {
			path.add(new WaypointSeek(lastPt, edgeFilter));
		}
		// The partial path continues along the tail path and its distance taken from tailInfo.
		return new PartialPath(path, tailInfo.path, tailInfo.dist);
	}
	
	@Override
	public double getLocalQueueTimeEstimate(final KB kb, final OccAgent agent, final LocalTimeEstimate estimator, final double tTargetChosen, final double localDist, final Estimate.DoorToGoalValue globalDist) {
		
		final DoorDir dir = getLocalDoorDirection(globalDist);
		// The queue is read in the direction taken from the global estimate, not necessarily the
		// door's own direction, with an infinite second bound.
		return estimator.getQueueTime(kb, agent, door, dir, localDist, Double.POSITIVE_INFINITY, tTargetChosen, kb.getCurrentSimTime());
	}
	
	@Override
	public double getLocalTravelTimeEstimate(final KB kb, final OccAgent agent, final LocalTimeEstimate estimator, final double localDist) {
			
		double travelTime = estimator.getTravelTime(kb, agent, localDist);
		// Adds any wait for the door to open, plus the elevator overflow penalty, on top of
		// walking time.
		travelTime += getClosedTime(kb, door, agent, localDist);
		return travelTime;
	}
	
	private static double getClosedTime(final KB kb, final WingedEdge localDoor, final OccAgent agent, final double localDist) {
		if (localDoor != null) {
			final ANode adjNode = localDoor.getAdjNode(agent.getOcc().curNode);
			// For an elevator neighbour the opening wait applies whether or not the door is closed
			// now, clamped at zero; next open at 130 with the time at 100 gives 30, and an agent
			// that won't fit pays the penalty on top.
			if (adjNode != null && adjNode.getElevatorLevel() != null) {
				final boolean willFitInElevator = willFitInElevator(kb, localDoor, agent, localDist);
				
				final double ret = Math.max(0, localDoor.data.node.getNextOpenTime(kb, agent) - kb.getCurrentSimTime());
				
				return willFitInElevator ? ret : getWontFitInElevatorPenalty(kb.getElevatorModel(), agent, localDoor) + ret;
			}
		}
		
		// Ordinary doors add a wait only while closed.
		if (localDoor != null && localDoor.data.node.isClosed(kb, agent)) {
			return Math.max(0, localDoor.data.node.getNextOpenTime(kb, agent) - kb.getCurrentSimTime());
		}
		return 0;
	}
	
	private static boolean willFitInElevator(final KB kb, final WingedEdge localDoor, final OccAgent agent, final double localDist) {
		if (!localDoor.isElevatorDoor() || localDoor.getAdjNode(agent.getOcc().curNode).getElevatorLevel() == null) {
			return true;
		}
		final ElevatorModel elevatorModel = kb.getElevatorModel();
		final DoorDir dir = localDoor.getDir(localDoor.getAdjNode(agent.getOcc().curNode));
		final ANode elevatorNode = localDoor.getDestNode(dir);
		final int nominalLoad = elevatorModel.findElevator(elevatorNode.getElevatorLevel()).getNominalLoad();
		// Occupants already in the car reduce capacity only while its door is not physically
		// closed.
		final int occsAlreadyIn = localDoor.data.node.isPhysicallyClosed() ? 0 : elevatorNode.getCorrespondingNumOccupants();
		
		int waitFor = kb.getPathEstimates().getQueue(localDoor).getQueue(dir).getQueuePosition(agent, localDist);
		// A negative position is decoded as minus the value minus one, so minus three becomes two
		// agents ahead.
		if (waitFor < 0) {
			waitFor = (-waitFor) - 1;
		}
		// Fits when the agents ahead are fewer than the free places; nominal load 10 with 4 inside
		// fits at position 5 (5 < 6) but not at position 6.
		return waitFor < nominalLoad - occsAlreadyIn;
	}
	
	private static double getWontFitInElevatorPenalty(final ElevatorModel elevatorModel, final OccAgent agent, final WingedEdge localDoor) {
		final DoorDir dir = localDoor.getDir(localDoor.getAdjNode(agent.getOcc().curNode));
		final ANode elevatorNode = localDoor.getDestNode(dir);
		if (elevatorNode.getElevatorLevel() == null) {
			return 0;
		}
		final IElevator elevator = elevatorModel.findElevator(elevatorNode.getElevatorLevel());
		// The penalty is the level's total discharge time plus total pickup time, both toward the
		// elevator's current target level.
		return elevatorNode.getElevatorLevel().getDischargeTimeTot(elevator.getTargetLevel()) + elevatorNode.getElevatorLevel().getPickupTimeTot(elevator.getTargetLevel());
	}
	
	/**
	 * Returns the direction from the global target door corresponding to the entrance to this door.
	 * This is not necessarily the direction of this door.
	 */
	public DoorDir getLocalDoorDirection(final Estimate.DoorToGoalValue globalTargetDist) {
		
		// The direction comes from the global tail estimate; the null check runs only with
		// assertions enabled.
		final DoorDir dir = globalTargetDist.getDir(door);
		assert dir != null;
		return dir;
	}

	@Override
	public String toString() {
		
		// Prints the door node's name.
		return door.data.node.name;
	}
}
