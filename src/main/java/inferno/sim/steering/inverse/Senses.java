/*
 * Senses gathers what one agent perceives during a simulation step: nearby visible agents grouped
 * by filter id, walls within a radius, swept-shape wall hits, predicted collision times with other
 * agents, and how another agent's motion relates to its own. The constructor runs the occupant
 * search at once. That search expires and then updates a shared Memory of visibility results
 * before filling the per-filter agent lists. Later queries read those lists and cache their own
 * results in the instance (near walls, wall hits per direction and radius, flow per agent), so an
 * instance holds state for a single step only. Flow is decided by target doors first, then current
 * nodes, then the segments of the sensing agent's path, and last by horizontal directions.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.IAgentBodyShape;
import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

public class Senses implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Added to the current sim time when an occupant is found visible. A hidden result uses the
	 * shorter HIDDEN_MEMORY span, so it is retested sooner.
	 */
	private static final double VISIBLE_MEMORY = 4;
	private static final double HIDDEN_MEMORY = .5;

	/**
	 * Visibility results keyed by Occupant identity. The same Memory can be handed to successive
	 * Senses instances so results carry over between steps until they expire.
	 */
	public static class Memory implements Serializable
	{
		public final Map<Occupant, OccVis> occVis;

		public Memory()
		{
			occVis = new IdentityHashMap<>();
		}

		/**
		 * Uses iterator removal so entries can be dropped while walking the map. An entry goes
		 * once its expiry time is reached, or once its occupant is done, whichever comes first.
		 */
		public void expire(KB kb)
		{
			double tCurr = kb.getCurrentSimTime();

			for(Iterator<Map.Entry<Occupant, OccVis>> entryIt = occVis.entrySet().iterator();entryIt.hasNext();)
			{
				Map.Entry<Occupant, OccVis> entry = entryIt.next();
				
				if( tCurr >= entry.getValue().tExpire || entry.getKey().isDone() )
					entryIt.remove();
			}
		}

		public boolean isEmpty() { return occVis.isEmpty(); }
	}

	private final Memory 				d_memory;
	/**
	 * Wall-hit cache keyed by direction and the default body shape's enclosing radius. Location,
	 * max distance, path filter and actual body shape are not part of the key, so a repeat query
	 * with the same key returns the earlier result.
	 */
	private final Map<Pair<Vector3d,Double>, WallHit> 
										d_wallHits;
	/**
	 * Filter id to the visible agents that passed that filter. Filled once by the constructor.
	 */
	private final Map<Integer, NearOccs>
										d_nearOccs;
	private final WallSlider 			d_wallSlider;
	private final double 				d_wallSenseRadius;
	/**
	 * Filled by the first getNearWalls call and reused after that.
	 */
	private transient List<WingedEdge>	d_nearWalls;
	/**
	 * Starts as the shared empty map and is swapped for an IdentityHashMap on the first cached
	 * entry; getFlow detects this by reference comparison.
	 */
	private Map<OccAgent, Flow>			d_flow;

	/**
	 * Orders (agent, time) pairs by ascending time to collision.
	 */
	private static final Comparator<Pair<OccAgent, Double>> s_occHitComp =
		new Comparator<Pair<OccAgent, Double>>()
		{
			@Override
			public int compare( Pair<OccAgent, Double> o1, Pair<OccAgent, Double> o2 )
			{
				return Double.compare( o1.v2, o2.v2 );
			}
		};

	public static final String PROX_FRUS_KEY = "prox_frustum";
	/**
	 * cos(60°) = 0.5. A non-negative dot at or below this counts as crossing rather than merging.
	 */
	private static final double CROSS_EPS = toDotTol( 60 );

	/**
	 * @param wallSlider may be null.
	 */

	public Senses(KB kb, Memory memory, OccAgent agent, IParametric3D seekCurve,
		WallSlider wallSlider, double wallSenseRadius, Collection<AgentFilter> filters)
	{
		d_memory = memory;
		d_wallHits = new HashMap<>();
		// Sensing happens here, which also expires and updates the shared memory.
		d_nearOccs = senseNearOccs(kb, memory, agent, seekCurve, filters);
		// The stored slider is one tweaked with an edge filter that rejects closed doors.
		d_wallSlider = wallSlider != null ?
			wallSlider.tweak(EdgeFilters.rejectAllClosedDoors()) : null;
		d_wallSenseRadius = wallSenseRadius;
		// in most cases we don't detect any counterflow agents, so lazily
		// allocate as we add them.
		d_flow = Collections.emptyMap();
	}

	public Memory getMemory() { return d_memory; }

	// only call within a single simulation step, since will cache result.
	public List<WingedEdge> getNearWalls(KB kb, OccInfo oi)
	{
		// Once filled, the cached list is returned whatever OccInfo is passed.
		if( d_nearWalls != null )
			return d_nearWalls;

		Occupant occ = oi.oa.getOcc();

		Predicate<PathChange> closedDoors = PathFilters.filterEdges(EdgeFilters.rejectAllClosedDoors());
		// Closed doors are always rejected. When a slider exists, its edge filter must also accept
		// the edge.
		List<Mesh.EdgeDist> closeBoundaries =
			kb.getMesh().getCloseBoundaries(occ.tri, occ.loc, occ.curNode,
				d_wallSenseRadius, d_wallSlider != null ?
					d_wallSlider.getEdgeFilter().and(closedDoors) : closedDoors);
		d_nearWalls = new ArrayList<>(theUtil.map(closeBoundaries, b -> b.edge));
		return d_nearWalls;
	}

	public WallSlider getWallSlider() { return d_wallSlider; }

	public WallHit senseNearestWallHit(KB kb, TriPoint occLoc, Vector3d dir, double maxDist,
		Predicate<PathChange> pathFilter, IAgentBodyShape bodyShape, IAgentBodyShape bodyShapeDefault)
	{
		// Only dir and the default shape's radius form the key; see d_wallHits.
		Pair<Vector3d, Double> key = new Pair<>(dir, bodyShapeDefault.getEnclosingRadius());

		if( d_wallHits.containsKey( key ) )
			return d_wallHits.get( key );

		WallHit wh = senseNearestWallHitUncached(kb, occLoc, dir, maxDist, pathFilter, bodyShape);
		d_wallHits.put( key, wh );
		return wh;
	}

	public WallHit senseNearestWallHitUncached(KB kb, TriPoint occLoc,
		Vector3d dir, double maxDist, Predicate<PathChange> pathFilter, IAgentBodyShape bodyShape)
	{
		// With no direction, only a polygon shape is traced, using a zero motion vector. Any other
		// shape gets null.
		if( dir == null )
		{
			if( !(bodyShape instanceof PolygonShape) )
				return null;

			dir = new Vector3d(0, 0, 0);
		}

		Mesh geomMesh = kb.getMesh();
		Mesh.ShapeTrace trace = geomMesh.traceMovingShape(occLoc, dir, pathFilter, maxDist, bodyShape);

		// A null trace is reported as a hit at distance 0 at the start location with no wall.
		if( trace == null )
			return new WallHit( null, 0, occLoc );

		if( trace.boundary == null )
			return null;

		double hitTime = trace.t;
		// The trace parameter is scaled by the direction's length. For example, t = 2 with a
		// direction of length 0.5 gives a distance of 1.
		double hitDist = hitTime * dir.length();
		return new WallHit( trace.boundary, hitDist, trace.loc );
	}

	// Each tuple is (agent, time to collision); infinite times are excluded
	// and the lists are sorted by time.

	public void senseNearestOccHits(KB kb, int filterId, OccInfo oi,
		Vector3d dir, List<Pair<OccAgent, Double>> transientOccHits,
		List<Pair<OccAgent, Double>> stationaryOccHits)
	{
		// No offset, and a size multiplier of 1 leaves the other shapes unchanged.
		senseNearestOccHits(kb, filterId, oi, dir, transientOccHits,
			stationaryOccHits, 0, 1);
	}

	// a nonzero distOffset moves the other agents' shapes along their last steer
	// (or facing) direction and scales them by sizeMultiplier.

	public void senseNearestOccHits(KB kb, int filterId, OccInfo oi,
		Vector3d dir, List<Pair<OccAgent, Double>> transientOccHits,
		List<Pair<OccAgent, Double>> stationaryOccHits,
		double distOffset, double sizeMultiplier)
	{
		// Senses only the agents found for filterId, further restricted by oi's collision filter.
		senseNearestOccHits(kb, getNearOccs(filterId, oi), oi, dir,
			transientOccHits, stationaryOccHits, distOffset, sizeMultiplier);
	}

	/**
	 * Either output list may be null to skip that kind of test. Results are appended to the given
	 * lists, which are then sorted.
	 */
	public void senseNearestOccHits(KB kb, Collection<OccAgent> nearOccs, OccInfo oi,
		Vector3d dir, List<Pair<OccAgent, Double>> transientOccHits,
		List<Pair<OccAgent, Double>> stationaryOccHits,
		double distOffset, double sizeMultiplier)
	{
		IAgentBodyShape shape1 = oi.shapeAgents;
		double velMag;
		Vector3d dirVel;

		// standing still -- zero velocity.
		if( dir == null )
		{
			velMag = 0;
			dirVel = new Vector3d(0, 0, 0);
		}
		else
		{
			// The sensing agent is assumed to move at its cached max velocity along dir, with its
			// shape turned to face dir.
			velMag = oi.cache.maxVel;
			dirVel = Inter.scale(dir, velMag);
			shape1 = shape1.orientTo(dir);
		}

		Vector3d occDir = new Vector3d();
		boolean isVehicle = oi.oa.hasVehicle();

		for(OccAgent otherOcc : nearOccs)
		{
			occDir.sub( otherOcc.getPos(), oi.oa.getPos() );

			// skip agents behind us, unless a vehicle and a non-vehicle agent
			// meet or an offset is applied.
			boolean polAndCirAgents = isVehicle ^ otherOcc.hasVehicle();

			// A negative horizontal dot means the other agent lies behind the direction of travel.
			if( dir != null && Util.dot2d(dir, occDir) < 0 && !polAndCirAgents && distOffset == 0 )
				continue;

			IAgentBodyShape shape2 = otherOcc.getCollisionShape();

			if( distOffset != 0 )
			{
				// Prefers the velocity of the other agent's last steer and falls back to its
				// facing direction.
				Vector3d moveDir = otherOcc.getLastSteer() != null ?
					otherOcc.getLastSteer().vel : otherOcc.getDirFacing();
				shape2 = shape2.moveInDirBy(moveDir, distOffset);
				shape2 = shape2.adjust(sizeMultiplier);
			}

			if( transientOccHits != null )
			{
				// uses the other agent's collision velocity.

				double tcollt = Inter.getOccCollision(shape1, dirVel, shape2,
					InvSteerUtil.getCollisionVel(otherOcc), 1e-6);

				if( !Double.isInfinite(tcollt) )
					transientOccHits.add( new Pair<>(otherOcc, tcollt) );
			}

			if( stationaryOccHits != null )
			{
				// Same test as above, but with the other agent held still.
				double tcollt = Inter.getOccCollision(shape1, dirVel, shape2, GeomConstants.VEC3D_ZERO, 1e-6);

				// An infinite time means no collision, so that agent is left out.
				if( !Double.isInfinite(tcollt) )
					stationaryOccHits.add( new Pair<>(otherOcc, tcollt) );
			}
		}

		if( stationaryOccHits != null )
			Collections.sort( stationaryOccHits, s_occHitComp );

		if( transientOccHits != null )
			Collections.sort( transientOccHits, s_occHitComp );
	}

	private static boolean movingAway(OccAgent occ1, Vector3d dir1,
		OccAgent occ2, Vector3d dir2)
	{
		// Returns true when dir1 does not point toward occ2 (dot <= 0). If dir1 is null, tests
		// dir2 against the vector from occ2 back to occ1, so dir2 must then be non-null.
		Vector3d occDir = Util3D.vector(occ1.getPos(), occ2.getPos());

		if( dir1 != null )
			return dir1.dot(occDir) <= 0;

		occDir.negate();
		return dir2.dot(occDir) <= 0;
	}

	public Collection<OccAgent> getNearOccs( int filterId, OccInfo oi )
	{
		NearOccs noccs = d_nearOccs.get( filterId );

		// A filter id with no sensed agents yields an empty list.
		if( noccs == null || noccs.occs.isEmpty() )
			return Collections.emptyList();

		// restrict the sensed agents by the collision filter.
		return theUtil.filter( noccs.occs, oi.collisionFilter );
	}

	public static Vector3d getSeekDir( OccAgent agent )
	{
		IParametric3D seekCurve = agent.getSeekCurve();

		if( seekCurve != null )
		{
			// The tangent at parameter 0 is normalized in place. A zero-length tangent gives null,
			// as does a missing curve.
			Vector3d dir = seekCurve.getTangent( 0 );
			double len = Util3D.safeNormalize( dir, 0 );

			if( len != 0 )
				return dir;
		}

		return null;
	}

	public Flow getFlow(KB kb, OccAgent agent1, SeekInfo seekInfo1,
		OccAgent agent2, Vector3d dir2)
	{
		// A missing or zero direction means agent2 is treated as an obstruction; this case is not
		// cached.
		if( dir2 == null || dir2.lengthSquared() == 0 )
			return Flow.OBSTRUCT;

		if( d_flow == Collections.<OccAgent, Flow>emptyMap() )
			d_flow = new IdentityHashMap<>();

		// Cached per agent2 for the rest of this instance, so later calls for the same agent
		// ignore a new dir2.
		return d_flow.computeIfAbsent(agent2, a ->
				getCounterflowStatusImpl(kb, agent1, seekInfo1.seekDir, agent2, dir2));
	}

	private static boolean plansToEnter(KB kb, OccAgent agent1, ANode room)
	{
		PathFollow pf = agent1.getPathFollow();

		if( pf == null )
			return false;

		// Returning null from the callback continues to the next seek, and true stops the walk. If
		// no seek point lies in room, the result is false.
		return pf.processRemainingSeeks(kb, true, seek -> {
			TriPoint spoint = seek.getSeekPt();
			if( spoint.tri.node == room )
				return true;
			else
				return null; // continue iteration
		}).orElse(false);
	}

	// classifies the flow of agent2 relative to agent1, the agent doing the sensing:
	// first by target doors, then by node, then by agent1's path, and finally
	// by the horizontal directions.
	public static Flow getCounterflowStatusImpl(KB kb, OccAgent agent1, Vector3d seekDir1,
		OccAgent agent2, Vector3d dir2)
	{
		assert seekDir1 != null;

		// check doors before paths.
		{
			// The two calls pass different flags to getTargetDoor. Equal pairs mean the same door
			// crossed the same way; the same edge with different directions means opposing flow.
			Pair<WingedEdge, DoorDir> door1 = agent1.getTargetDoor(true);
			Pair<WingedEdge, DoorDir> door2 = agent2.getTargetDoor(false);

			if( door1 != null && door2 != null )
			{
				if( door1.equals(door2) )
					return Flow.MERGE;

				// same door, opposite door dirs.

				if( door1.v1 == door2.v1 && door1.v2 != door2.v2 )
					return Flow.COUNTER;
			}
		}

		{
			// Agents in different nodes count as merging, unless agent2 is avoiding agent1.
			if( agent1.getOcc().curNode != agent2.getOcc().curNode )
			{
				// agent2 is avoiding agent1, so fall through to the path test

				if( agent2.getAvoidOcc() == agent1 )
					;
				else
				{
					return Flow.MERGE;
				}
			}
		}

		Optional<Flow> counterflowPath = getCounterflowStatusPath(kb, agent1, seekDir1, agent2, dir2);

		if( counterflowPath.isPresent() )
			return counterflowPath.get();

		// discard height differences.

		seekDir1 = projectNormalizedVecToZ( seekDir1 );
		dir2 = projectNormalizedVecToZ( dir2 );

		double dot = seekDir1.dot(dir2);
		return getFlow(dot);
	}

	private static Vector3d projectNormalizedVecToZ( Vector3d v )
	{
		// Returns the same instance when z is already 0. Otherwise a new vector is built, so the
		// caller's vector is never changed.
		if( v.z == 0 )
			return v;

		v = new Vector3d( v.x, v.y, 0 );
		Util3D.safeNormalize(v, 0);
		return v;
	}

	public static double toDotTol( double angleDeg )
	{
		return Math.cos( Math.toRadians(angleDeg) );
	}

	private static Flow getFlow( double dot )
	{
		// Example: a dot of -0.2 gives COUNTER, 0.3 gives CROSS (at most 0.5) and 0.9 gives MERGE.
		// Angles over 90° are counter, 60° to 90° cross, and under 60° merge.
		if( dot < 0 )
			return Flow.COUNTER;
		else if( dot <= CROSS_EPS )
			return Flow.CROSS;
		else
			return Flow.MERGE;
	}

	// classifies the flow using the segments of agent1's path that are nearest to agent2.
	private static Optional<Flow> getCounterflowStatusPath(KB kb, OccAgent agent1, Vector3d dir1,
		OccAgent agent2, Vector3d dir2)
	{
		PathFollow pfollow = agent1.getPathFollow();

		if( pfollow == null )
			return Optional.empty();

		List<Point3d> seekPoints = new ArrayList<>();

		// look ahead twice the distance to agent2.
		pfollow.getSeekPoints(kb, agent1.getPos(), agent1.getPos().distance(
			agent2.getPos())*2, false, true, seekPoints);

		if(seekPoints.isEmpty())
			return Optional.empty();

		Point3d agent2Loc = agent2.getPos();
		List<Point3d[]> closestSegs = new ArrayList<>(2);
		double closestDistSq = Double.POSITIVE_INFINITY;
		Point3d prevPt = agent1.getPos();

		for(int m=0;m<seekPoints.size();m++)
		{
			Point3d currPt = seekPoints.get(m);

			// A segment with no horizontal length is skipped. prevPt is not advanced, so the next
			// segment still starts at the earlier point.
			if( theUtil.eq0( Util.distSq2d(prevPt, currPt), 1e-12 ) )
				continue;

			double distSq = Inter3D.distSqToNearestPtOnLineSeg(prevPt, currPt, agent2Loc);
			// Distances equal within 1e-12 are kept together as ties instead of replacing the
			// current best.
			int comp = theUtil.compare( distSq, closestDistSq, 1e-12 );

			if( comp <= 0 )
			{
				if( comp < 0 )
				{
					closestDistSq = distSq;
					closestSegs.clear();
				}

				closestSegs.add( new Point3d[] {prevPt, currPt} );
			}

			prevPt = currPt;
		}

		if(closestSegs.isEmpty())
			return Optional.empty();

		double dot = 0;

		if( closestSegs.size() == 1 )
		{
			Point3d[] seg = closestSegs.get(0);
			Vector3d dir = Util3D.vector(seg[0], seg[1]);
			dir.normalize();
			dot = dir.dot(dir2);
		}
		else
		{
			// Among tied segments, the one most aligned with dir2 in either direction wins, but
			// its signed dot is what gets classified.
			double maxAdot = Double.NEGATIVE_INFINITY;
			Vector3d tdir = new Vector3d();

			for(int m=0;m<closestSegs.size();m++)
			{
				Point3d[] seg = closestSegs.get(m);
				tdir.sub(seg[1], seg[0]);
				tdir.normalize();

				// prefer the most aligned segment, in either direction.
				double tdot = tdir.dot(dir2);
				double adot = Math.abs(tdot);

				if( adot > maxAdot )
				{
					maxAdot = adot;
					dot = tdot;
				}
			}

			if(Double.isInfinite(maxAdot))
				return Optional.empty();
		}

		return Optional.of(getFlow(dot));
	}

	/**
	 * Horizontal distance only; z is ignored.
	 */
	private static double distsq2d( Point3d p1, Point3d p2 )
	{
		double dx = p1.x-p2.x, dy = p1.y-p2.y;
		return dx*dx+dy*dy;
	}

	private static double dist2d( Point3d p1, Point3d p2 )
	{
		return Math.sqrt( distsq2d(p1, p2) );
	}

	// collects the visible agents near oa for each filter, keyed by filter id.
	// visibility is remembered in memory until it expires.
	private static Map<Integer, NearOccs> senseNearOccs(KB kb, Memory memory, OccAgent oa,
		IParametric3D seekCurve, Collection<AgentFilter> filters)
	{
		TriPoint occLoc = oa.getLoc();
		// The sensing agent's own location is always the first source point. Its extra points are
		// used only if they lie on a mesh triangle.
		Point3d[] visibilitySourcePoints = oa.getOcc().bodyShape.getExtraVisibilitySourcePoints();
		ArrayList<TriPoint> visibilitySourceTriPoints = new ArrayList<>(1 + visibilitySourcePoints.length);
		visibilitySourceTriPoints.add(oa.getLoc());

		for(Point3d p : visibilitySourcePoints)
		{
			Tri tri = kb.getMesh().getTri(p);

			if( tri != null )
				visibilitySourceTriPoints.add(new TriPoint(tri, p));
		}

		Mesh geomMesh = kb.getMesh();
		Plane3d[] additionalPlanes = new Plane3d[0];
		// Expires memory before the lookups below, so stale results are not reused.
		memory.expire(kb);
		Map<Integer, NearOccs> map = new HashMap<>();

		// visible if the path from tp to the occupant or to one of its extra
		// visibility points is unobstructed.
		TriFunction<TriPoint, Occupant, Map<Point3d, TriPoint>, Boolean> isVisibleFromPoint = (tp, occ, visMap) -> {
			if( !geomMesh.isPathObstructed(tp.tri, tp.p, occ.tri, occ.loc, 0, EdgeFilters.acceptAll()) )
				return true;

			for(Point3d p : occ.bodyShape.getExtraVisibilitySourcePoints())
			{
				visMap.computeIfAbsent(p, point -> {
					Tri tri = kb.getMesh().getTri(point);
					return tri != null ? new TriPoint(tri, point) : null;
				});
			}

			return visMap.values().stream()
				.anyMatch(otherTp -> otherTp != null
					&& !geomMesh.isPathObstructed(tp.tri, tp.p, otherTp.tri, otherTp.p, 0, EdgeFilters.acceptAll()));
		};

		double tCurr = kb.getCurrentSimTime();
		Function<Integer, NearOccs> nearOccsMapper = f -> new NearOccs();
		// An occupant is visible if any source point sees it.
		Function<Occupant, OccVis> occVisFunction = occ -> {
			boolean vis = false;
			Map<Point3d, TriPoint> visMap = new HashMap<>();

			for(TriPoint tp : visibilitySourceTriPoints)
			{
				if( isVisibleFromPoint.apply(tp, occ, visMap) )
				{
					vis = true;
					break;
				}
			}

			// The result is stored with its expiry time, so it is reused until then.
			double tElapse = vis ? tCurr + VISIBLE_MEMORY : tCurr + HIDDEN_MEMORY;
			return new OccVis(vis, tElapse);
		};

		IResult<OccAgent> result = (OccAgent occ, Containment ctmt) -> {
			if( occ == oa )
				return;

			OccVis ovis = null;

			for(AgentFilter filter : filters)
			{
				// Distance is measured to the edge of the other agent's enclosing circle. For
				// example, a centre 3 away with radius 0.5 gives 2.5, which is then compared with
				// the filter radius.
				double rad = occ.getCollisionShape().getEnclosingRadius();
				double dist = dist2d(occLoc.p, occ.getPos()) - rad;

				if( dist > filter.radius || !filter.filter.test(occ) )
					continue;

				// Visibility is looked up at most once per occupant, and only after some filter
				// accepts it.
				if( ovis == null )
					ovis = memory.occVis.computeIfAbsent(occ.getOcc(), occVisFunction);

				// A hidden occupant is excluded from every filter, not just the current one.
				if( !ovis.visible )
					return;

				map.computeIfAbsent(filter.id, nearOccsMapper).occs.add(occ);
			}
		};

		// The search uses the largest filter radius. With no filters, the radius stays 0.
		double searchRadius = 0;

		for(AgentFilter filter : filters)
		{
			if( filter.radius > searchRadius )
				searchRadius = filter.radius;
		}

		// Searches a vertical cylinder from the agent's floor height up to its height. The squared
		// radius is passed.
		kb.findOccs(OccLocator.testCyl(occLoc.p, searchRadius*searchRadius, occLoc.p.z,
			occLoc.p.z + oa.getHeight(), additionalPlanes), false, result);

		// For the selected agent, registers a debug function listing the union of sensed agents
		// over all filters. Otherwise the debug entry is cleared.
		if( oa.isSelected() )
		{
			kb.getProps().setDbgFunc(oa.getOcc(), "nearoccs", () -> {
				IdentityHashSet<OccAgent> agents = new IdentityHashSet<>();

				for(Map.Entry<Integer, NearOccs> entry : map.entrySet())
					agents.addAll(entry.getValue().occs);

				return agents;
			});
		}
		else
			kb.getProps().setDbg(oa.getOcc(), "nearoccs", null);

		return map;
	}

	/**
	 * Rotates a copy of vec by angle about axis, reusing aa and mat as scratch objects.
	 */
	private static Vector3d rotateVec(Vector3d vec, double angle, Vector3d axis,
		AxisAngle4d aa, Matrix3d mat)
	{
		aa.set(axis, angle);
		mat.set(aa);
		Vector3d newVec = new Vector3d(vec);
		mat.transform(newVec);
		return newVec;
	}

	/**
	 * A visibility result and the sim time at which Memory drops it.
	 */
	private static class OccVis implements Serializable
	{
		public final boolean visible;
		public final double tExpire;

		public OccVis(boolean visible, double tExpire)
		{
			this.visible = visible;
			this.tExpire = tExpire;
		}
	}

	public static enum Flow
	{
		MERGE,
		COUNTER,
		CROSS,
		OBSTRUCT;
	}

	/**
	 * id keys the sensed lists; radius limits the distance to the other agent's edge; filter must
	 * accept the agent.
	 */
	public static class AgentFilter
	{
		public final int id;
		public final Predicate<OccAgent> filter;
		public final double radius, fov;

		public AgentFilter(int id, Predicate<OccAgent> agentFilter,
			double radius, double fov)
		{
			this.id = id;
			this.filter = agentFilter;
			this.radius = radius;
			this.fov = fov;
		}
	}

	public static class NearOccs implements Serializable
	{
		static final long serialVersionUID = 1;

		public final List<OccAgent> occs;

		public NearOccs()
		{
			this(new ArrayList<>());
		}

		public NearOccs(List<OccAgent> occs)
		{
			this.occs = occs;
		}
	}

	/**
	 * Convenience class for reporting the location and distance to a wall that was hit when
	 * sensing.
	 */

	public static class WallHit implements Serializable
	{
		static final long serialVersionUID = 1;

		public final double dist;
		public final TriPoint loc;
		public final WingedEdge wall;

		public WallHit(WingedEdge wall, double hitDist, TriPoint hitLoc)
		{
			this.wall = wall;
			this.dist = hitDist;
			this.loc = hitLoc;
		}
	}
}
