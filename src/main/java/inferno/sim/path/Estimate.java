/*
 * Estimates travel distance from a door to a goal across the navigation mesh, and keeps per-door
 * estimates of the agents queued at each door. init must run first: it takes the smallest body
 * radius among occupants and sources, builds one distance field per (room, door edge) pair, and
 * builds one DoorQueueEstimate per door node. doorToGoalDistance memoizes a Future per key; the
 * Future is computed on a pool of daemon threads by an A* search, string pulling and pruning. If
 * the natural route leads back into the origin room, the search is repeated with a filter that
 * forbids re-entering any room already visited. updateDoorQueues resets every queue, fills the
 * queues from the active agents' target doors, and then finishes them in parallel.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.IValueField;
import inferno.geom.NaiveDistanceField;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccSource;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.PathFollow;
import inferno.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.mtproc.MTListProcessor;
import thunderheadeng.util.mtproc.MTProcessor;

/**
 * Used to calculate distance estimates and the "seek points"
 * for each point on a value field
 */
public class Estimate implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Starts at 0 and is incremented by resetDoors, so a holder of an older id can tell that the
   * memoized door distances were discarded.
   */
  protected int d_changeId;

  private final KB d_kb;

  /**
   * The thickness of the smallest Occupant and OccSource.
   * The smaller of these two dimensions is used.  Used in
   * determining if a particular wingedge is travellable by a
   * PathGen.
   *
   * @see WingedEdge
   * @see Occupant
   * @see OccSource
   * @see PathGen
   */
  private double d_radiusMin;

  /**
   * Keyed by door ANode and filled in init; getQueue reaches it through the door edge's data.node.
   */
  private final Map<ANode, DoorQueueEstimate> d_doorQueues;

  /**
   * Transient; built on the first updateDoorQueues from the values of d_doorQueues, so it holds
   * only the doors present at that moment.
   */
  private transient List<DoorQueueEstimate> d_doorQueueList;

  /**
   * Transient; created lazily in updateDoorQueues on the KB's thread pool, and rebuilt after
   * deserialization because it comes back null.
   */
  private transient MTListProcessor<DoorQueueEstimate> d_doorQueueProcessor;

  /**
   * Maps a DoorToGoalKey to the shared DoorToGoalPair holding its Future; reads and writes
   * synchronize on this map, and resetDoors clears it.
   */
  protected Map<DoorToGoalKey, DoorToGoalPair> memo_doorToDoorDistance;

  /**
   * One distance field per (room, door edge); both rooms of a door share the same
   * NaiveDistanceField instance.
   */
  private Map<Pair<ANode, WingedEdge>, IValueField<Vector3d>> d_distanceFieldMap;


  /**
   * Transient because a thread pool cannot be serialized; readObject creates a new one.
   */
  private transient ExecutorService d_workerExecutor = null;

  static private ExecutorService createWorkerExecutor() {
    final int minThreads = 2; // for safety
    // Uses at least two threads even when Engine reports fewer processing threads, so the pool
    // size is never 0 or 1.
    int numThreads = Math.max(minThreads, Engine.getNumProcThreads());
    // daemon threads that end when idle, so a discarded Estimate holds none and none blocks exit
    ThreadPoolExecutor pool = new ThreadPoolExecutor(numThreads, numThreads, 10, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(), r -> {
          Thread t = new Thread(r, "estimates");
          t.setDaemon(true);
          return t;
        });
    // Lets even the core threads end after 10 idle seconds, so an idle pool keeps no threads
    // alive.
    pool.allowCoreThreadTimeOut(true);
    return pool;
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Default fields are read first; the executor is then recreated because it is transient and
    // would otherwise be null when doorToGoalDistance submits work.
    in.defaultReadObject();
    d_workerExecutor = createWorkerExecutor();
  }

  /**
   * Creates a new Estimate for the given KB.
   * @param kb
   */
  public Estimate(KB kb) {
    d_kb = kb;

    d_doorQueues = new LinkedIdentityHashMap<>();
    memo_doorToDoorDistance = new HashMap<>();
    d_distanceFieldMap = new HashMap<>();

    d_changeId = 0;

    d_workerExecutor = createWorkerExecutor();
  }

  @Override
  protected void finalize() throws Throwable {
    // Stops accepting new tasks; tasks that were already submitted still run to completion.
    d_workerExecutor.shutdown();
    super.finalize();
  }

  public KB getKB() {
    return d_kb;
  }

  public void resetDoors() {
    // A task that is still running keeps its own reference to its pair and writes its result
    // there, but that pair is no longer reachable from the cleared map.
    memo_doorToDoorDistance.clear();
    d_changeId++;
  }

  public int getChangeId() {
    return d_changeId;
  }

  /**
   * Must run after the KB holds its occupants, sources and door nodes; with none of either kind,
   * d_radiusMin stays Double.MAX_VALUE.
   */
  public void init() {
    //need to use minimum because travel over a door requires all objects to fit through
    d_radiusMin = Double.MAX_VALUE;
    for (Occupant occ : d_kb.getOccs()) {
      d_radiusMin = Math.min(d_radiusMin, occ.bodyShape.getGeomRadius());
    }
    for (OccSource occSource : d_kb.getOccSources()) {
      d_radiusMin = Math.min(d_radiusMin, occSource.getMinGeomRadius());
    }

    // Gives every transport edge on a transport room's elevator level its own field keyed by that
    // room; a room met again through another door gets its entries replaced by new fields.
    Consumer<ANode> addTransportDistField = room -> {
      if(room != null && room.isTransportNode()) {
        for (WingedEdge door : d_kb.getElevatorModel().getTransportEdges(room.getElevatorLevel())) {
          d_distanceFieldMap.put(new Pair<>(room, door), new NaiveDistanceField(door));
        }
      }
    };

    for (ANode door : d_kb.getDoorNodes()) {
      d_doorQueues.put(door, new DoorQueueEstimate(d_kb, door));

      final ANode room1 = door.doorQueue.getR1();
      final ANode room2 = door.doorQueue.getR2();
      // A single field per door edge is shared by both adjacent rooms, because distance to the
      // edge does not depend on which side it is approached from.
      for (WingedEdge edge : door.getDoorEdges()) {
        NaiveDistanceField distField = new NaiveDistanceField(edge);
        if (room1 != null) {
          d_distanceFieldMap.put(new Pair<>(room1, edge), distField);
        }
        if (room2 != null) {
          d_distanceFieldMap.put(new Pair<>(room2, edge), distField);
        }
      }

      addTransportDistField.accept(room1);
      addTransportDistField.accept(room2);
    }
  }

  public void pauseWorkers() {

  }

  public void resumeWorkers() {

  }

  /**
   * Order matters: queues are reset, then filled with agents, then finished, so finish always sees
   * the complete set of agents for this update.
   */
  public void updateDoorQueues() throws ExecutionException {
    for (DoorQueueEstimate dq : d_doorQueues.values()) {
      dq.reset(d_kb);
    }

    // Add all agents to corresponding door queues
    for (OccAgent oa : d_kb.getActiveAgents()) {
      final PathFollow pf = oa.getPathFollow();
      // Agents with no PathFollow, no path, or no target door are not counted in any queue.
      if (pf == null || pf.getPath() == null) {
        continue;
      }
      Pair<WingedEdge, DoorDir> door = pf.getPath().getTargetDoor();
      if (door == null) {
        continue;
      }

      DoorQueueEstimate dq = getQueue(door.v1);
      // The outer lookup selects the door; door.v2, the crossing direction, selects which of its
      // queues the agent joins.
      DoorQueueEstimate.OccQueue queue = dq.getQueue(door.v2);
      // The agent is ranked by the distance still left on its known path, not by straight-line
      // distance.
      final double dist = pf.getRemainingKnownDistance(oa);
      queue.add(oa, dist);
    }

    if (d_doorQueueList == null) {
      d_doorQueueList = new ArrayList<>(d_doorQueues.values());
    }
    if (d_doorQueueProcessor == null) {
      d_doorQueueProcessor = new MTListProcessor<>(Engine.getNumProcThreads(), MTProcessor
          .Schedule.DYNAMIC, d_kb.getThreadPool());
      d_doorQueueProcessor.setList(d_doorQueueList);
    }

    // Each DoorQueueEstimate is finished independently on the processor's threads with dynamic
    // scheduling, so finish must not depend on other doors' queues.
    d_doorQueueProcessor.process(new MTProcessor.IProc<DoorQueueEstimate>() {
      @Override public void process(DoorQueueEstimate val, int threadNum, int ix) {
        val.finish(d_kb);
      }
    });
  }

  public DoorQueueEstimate getQueue(WingedEdge queueDoor) {
    // Returns null if init has not run or if the edge's node is not one of the KB's door nodes.
    assert queueDoor != null && queueDoor.isDoor();

    return d_doorQueues.get(queueDoor.data.node);
  }

  /**
   * A static value field for each Door in this Estimate.
   * The value field describes the distance that a given Vector3d must travel
   * in order to reach the door.
   */
  public IValueField<Vector3d> getDistanceField(KB kb, ANode n, WingedEdge localDoor) {
    Pair<ANode, WingedEdge> key = new Pair<>(n, localDoor);
    IValueField<Vector3d> fld = d_distanceFieldMap.get(key);
    assert fld != null;
    // With assertions off, a (room, door) pair that init did not register yields null.
    return fld;
  }

  /**
   * Chooses the triangle on the far side of the door from roomOrigin: t2 when node1 is roomOrigin,
   * otherwise t1. The filter is then asked whether entering that triangle through the door is
   * allowed.
   */
  private static boolean canCrossDoor(ANode roomOrigin,
      WingedEdge roomDoor, Predicate<PathChange> pathFilter) {
    Tri enterTri = roomDoor.getNode1() == roomOrigin ? roomDoor.t2 : roomDoor.t1;
    return pathFilter.test(new PathChange(enterTri, roomDoor));
  }

  public Future<DoorToGoalValue> doorToPointDistance(
      Mesh m, WingedEdge doorStart, ITpSource target, ANode roomOrigin,
      Predicate<PathChange> pathFilter
      ) {
    PathGen.IPathGoal goal = new PathGen.PointGoal(target);

    // A refused crossing returns an already-completed no-path future, without using the memo table
    // or the worker pool.
    if (canCrossDoor(roomOrigin, doorStart, pathFilter)) {
      return doorToGoalDistance(doorStart, goal, roomOrigin, pathFilter);
    }
    else {
      return new CompletedFuture<>(
          DoorToGoalValue.noPath(doorStart, goal));
    }
  }

  private DoorToGoalValue doorToGoalDistanceImpl(
      final WingedEdge door0, final PathGen.IPathGoal goal,
      Predicate<PathChange> pathFilter
      ) {
    // The search starts at the midpoint of the door's base edge, in t1 (or in t2 when t1 is null),
    // uses the smallest body radius, and has no distance limit.
    final Point3d pt0 = door0.base.midpoint();
    Tri startTri = (door0.t1 != null) ? door0.t1 : door0.t2;
    final PathGen.IAStarResult result =
        PathGen.getPathAStarDetailed(
            d_kb.getMesh(),
            startTri,
            door0,
            null, pt0, goal, d_radiusMin, Double.MAX_VALUE, pathFilter);
    if(result instanceof PathGen.AStarFailure) {
      return DoorToGoalValue.noPath(door0, goal);
    }
    else {
      final PathGen.AStarSuccess astarSuccess = (PathGen.AStarSuccess) result;
      PathGen.MTSearchNode node = astarSuccess.node;
      // Collects the triangle edges crossed along the chain of search nodes, starting with door0,
      // which the assert below checks.
      List<TriEdge> forwardEdges = PathGen.getPathEdgePoints(node);
      final List<TriPoint> pts =
          PathGen.stringPullSlidingEndPoints(
              d_kb.getMesh(), forwardEdges, goal, astarSuccess.goalReached, d_radiusMin, Double.MAX_VALUE);

      // make the first point lie in the tri of the first path edge
      Tri firstTriCorrection = forwardEdges.get(0).tri;
      // Keeps the first point's position but moves it into the triangle of the first path edge, so
      // the path begins on the start side of door0.
      if(pts != null && pts.get(0).tri != firstTriCorrection) {
        pts.get(0).set(firstTriCorrection, pts.get(0).p);
      }

      if (pts == null) {
        return DoorToGoalValue.noPath(door0, goal);
      }
      else {
        assert forwardEdges.get(0).edge == door0;
        IPath tempPath = new FakePath(pts);
        // Pruning through FakePath removes redundant waypoints; a null result gives an empty point
        // array, and its length is then computed over an empty list.
        tempPath = PathGen.getPrunedPath(d_kb, tempPath, false);
        TriPoint[] ptsArr;
        if(tempPath != null) {
          ptsArr = new TriPoint[tempPath.getNumPoints(false)];
          for (int m=0; m<ptsArr.length; m++) {
            ptsArr[m] = tempPath.pointAt(m).getSeekPt();
          }
        }
        else {
          ptsArr = new TriPoint[0];
        }
        // dist and naturalDist both get the same length here; only the four-argument
        // doorToGoalDistanceImpl later replaces naturalDist, when it forces a detour.
        final double pathLen = PathGen.getPathLength(Arrays.asList(ptsArr));
        // Insertion order records the order in which doors are crossed, which the DoorToGoalValue
        // constructor asserts is ordered.
        Set<Pair<WingedEdge, DoorDir>> usedDoors = new LinkedHashSet<>();
        for (TriEdge te : forwardEdges) {
          if(te.edge.isDoor()) {
            DoorDir dir = te.edge.getDir(te.tri);
            usedDoors.add(new Pair<>(te.edge, dir));
          }
        }
        final TriEdge firstEdge = forwardEdges.get(0);
        DoorDir fwdDir = firstEdge.edge.getDir(firstEdge.tri);
        DoorDir revDir;
        // With a single edge both directions are the same. Otherwise revDir is the last door's
        // crossing direction flipped; for a path through door A then door B, revDir is the
        // opposite of B's direction.
        if (forwardEdges.size() == 1) {
          revDir = fwdDir;
        }
        else {
          final TriEdge lastEdge = forwardEdges.get(forwardEdges.size()-1);
          revDir = lastEdge.edge.getDir(lastEdge.tri).opposite();
        }

        return new DoorToGoalValue(
                door0, goal, pathLen, pathLen, fwdDir, revDir, ptsArr, usedDoors);
      }
    }
  }

  /**
   * Minimal IPath over a plain point list, so getPrunedPath can run on a string-pulled result. It
   * has no target door and reports length 0, and each point becomes a WaypointSeek that accepts
   * all edges.
   */
  private static class FakePath implements IPath {
    private final List<TriPoint> points;

    public FakePath(List<TriPoint> points) {
      this.points = points;
    }

    @Override
    public int getNumPoints(boolean fuzzy) {
      return points.size();
    }

    @Override
    public Pair<WingedEdge, DoorDir> getTargetDoor() {
      return null;
    }

    @Override
    public double length(boolean fuzzy) {
      return 0;
    }

    @Override
    public IPathSeek pointAt(int ix) {
      return new WaypointSeek(points.get(ix), Filters.acceptAll(WingedEdge.class));
    }
  }

  /**
   * Attempt to find DoorToGoalPair is in the memo table.  If it's not
   * found, create it from scratch.
   */
  protected DoorToGoalPair getDoorToGoalPair(
      WingedEdge doorStart, PathGen.IPathGoal goal, ANode roomOrigin,
      Predicate<PathChange> pathFilter
      ) {
    DoorToGoalKey key = new DoorToGoalKey(doorStart, goal, roomOrigin, pathFilter);
    // Locking the map makes two threads with equal keys receive the same pair instance, so they
    // also share one computation.
    synchronized (memo_doorToDoorDistance) {
      DoorToGoalPair result = memo_doorToDoorDistance.get(key);
      if (result == null) {
        result = new DoorToGoalPair(doorStart, goal);
        memo_doorToDoorDistance.put(key, result);
      }
      return result;
    }
  }

  public Future<DoorToGoalValue> doorToGoalDistance(
      final WingedEdge doorStart, final PathGen.IPathGoal goal, final ANode roomOrigin,
      final Predicate<PathChange> pathFilter
      ) {
    final DoorToGoalPair pair = getDoorToGoalPair(doorStart, goal, roomOrigin, pathFilter);
    // Holding the pair's lock while both checking and storing the future means only the first
    // caller submits a task; later callers get the same future.
    synchronized (pair) {
      Future<DoorToGoalValue> value = pair.getValue(doorStart);
      if (value == null) {
        Callable<DoorToGoalValue> task =
            new Callable<DoorToGoalValue>() {
          @Override public DoorToGoalValue call() throws Exception {
            // An exception thrown by the impl reaches the caller as an ExecutionException from
            // Future.get, as for any task submitted to an ExecutorService.
            Engine.TIME_ACCUM.begin("DTD");
            DoorToGoalValue value = doorToGoalDistanceImpl(doorStart, goal, roomOrigin, pathFilter);
            synchronized (pair) {
              // Replaces the pool future with a completed one under the same lock, so later
              // lookups return the finished value without going through the executor.
              pair.setValue(doorStart, new CompletedFuture<>(value));
            }
            Engine.TIME_ACCUM.end("DTD");
            return value;
          }
        };

        value = d_workerExecutor.submit(task);
        // Stored before the lock is released, so a concurrent caller cannot submit a second task
        // for the same pair.
        pair.setValue(doorStart, value);
      }
      return value;
    }
  }

  /**
   * Calculates the shortest distance from a door to a goal, only
   * touching roomOrigin zero or one times.
   * @param doorStart - the starting door
   * @param goal - the goal to reach
   * @param roomOrigin - the room to avoid re-entering,
   *                    starting from the doors adjacent to roomOrigin
   * @param pathFilter - filter for allowed path changes
   */
  protected DoorToGoalValue doorToGoalDistanceImpl(
      final WingedEdge doorStart, final PathGen.IPathGoal goal,
      final ANode roomOrigin, Predicate<PathChange> pathFilter
      ) {
    // Returns early in three cases: the filter refuses to cross doorStart, the edge is too narrow
    // for d_radiusMin (both give no path), or crossing doorStart already reaches the goal (zero
    // path).
    if (!canCrossDoor(roomOrigin, doorStart, pathFilter)) {
      return DoorToGoalValue.noPath(doorStart, goal);
    }

    if(!d_kb.getMesh().isEdgeTravellable(doorStart, d_radiusMin)) {
      return DoorToGoalValue.noPath(doorStart, goal);
    }

    if (goal.testReached(new PathChange(null, doorStart)) != null) {
      final PathGen.IPathGoal vgoal =
          doorStart.isExit() ? new PathGen.EdgeGoal(doorStart) : goal;
      return DoorToGoalValue.zeroPath(doorStart, vgoal, roomOrigin);
    }

    final Predicate<PathChange> baseFilter = pathFilter;
    final PathChange tempPathChange = new PathChange();
    // The filter is built per call. It rewrites a PATH_BEGIN change so that its edge is doorStart,
    // which makes the base filter judge the start of the search as a crossing of doorStart.
    Predicate<PathChange> searchFilter =
        (final PathChange o) -> {
          PathChange useChange;
          if(o.getType() == PathChange.Type.PATH_BEGIN) {
            assert o.tri == doorStart.t1 || o.tri == doorStart.t2;
            tempPathChange.set(o.tri, doorStart, o.node);
            useChange = tempPathChange;
          }
          else {
            useChange = o;
          }
          return baseFilter.test(useChange);
        };

    DoorToGoalValue result = doorToGoalDistanceImpl(doorStart, goal, searchFilter);
    assert result.isValid();

    // The room the natural path enters through doorStart, found from dir1 because door1 is
    // doorStart.
    ANode destNode = result.getDestNode(doorStart);

    // When the natural route turns back into roomOrigin, the search is redone while forbidding any
    // revisit. The natural length is kept: natural 12 and forced 18 give dist 18 and naturalDist
    // 12.
    if (destNode != null
        && (destNode == roomOrigin
        || getAStarFailed(doorStart, goal, roomOrigin, pathFilter, result))) {

      DoorToGoalValue resultForced = doorToDoorDistanceNeverRevistAnyRoom(doorStart, goal, roomOrigin, pathFilter);
      resultForced = resultForced.setNaturalDist(result.naturalDist);
      assert resultForced.isValid();
      result = resultForced;
    }


    return result;
  }


  /**
   * Hook for additional failure checks on the natural result; currently always false.
   */
  private boolean getAStarFailed(
      final WingedEdge doorStart, final PathGen.IPathGoal goal, final ANode roomOrigin,
      final Predicate<PathChange> pathFilter, final DoorToGoalValue naturalResult) {
    return false;
  }

  /**
   * Flips each door's direction while keeping null directions and the crossing order.
   */
  private static Set<Pair<WingedEdge,DoorDir>> reverseDirs(
      Collection<Pair<WingedEdge,DoorDir>> doorDirs
      ) {
    Set<Pair<WingedEdge,DoorDir>> revDoorDirs = new LinkedHashSet<>(doorDirs.size());
    for(Pair<WingedEdge,DoorDir> usedDoor : doorDirs) {
      final DoorDir opp = usedDoor.v2 != null ? usedDoor.v2.opposite() : null;
      revDoorDirs.add(new Pair<>(usedDoor.v1, opp));
    }
    return revDoorDirs;
  }

  private static class CameFrom {
    public final WingedEdge door;
    public final DoorDir dir;
    public final TriEdge firstEdge;
    public final TriEdge lastEdge;

    public CameFrom(WingedEdge door, DoorDir dir, TriEdge firstEdge, TriEdge lastEdge) {
      this.door = door;
      this.dir = dir;
      this.firstEdge = firstEdge;
      this.lastEdge = lastEdge;
    }
  }

  /**
   * Rejects a start triangle inside roomOrigin. On entering a triangle through a non-internal
   * door, it rejects roomOrigin and any room that is the destination of an ancestor search node.
   * All other changes go to pathFilter.
   */
  private DoorToGoalValue doorToDoorDistanceNeverRevistAnyRoom(
      final WingedEdge doorStart, final PathGen.IPathGoal goal,
      final ANode roomOrigin, Predicate<PathChange> pathFilter
      ) {
    final Predicate<PathChange> baseFilter = pathFilter;
    final PathChange tempPathChange = new PathChange();
    Predicate<PathChange> searchFilter =
        new Predicate<PathChange>() {
          @Override public boolean test(PathChange o) {
            PathChange.Type type = o.getType();
            if(type == PathChange.Type.PATH_BEGIN) {
              if(o.tri.node == roomOrigin) {
                return false;
              }
              assert o.tri == doorStart.t1 || o.tri == doorStart.t2;
              tempPathChange.set(o.tri, doorStart, o.node);
              o = tempPathChange;
            }
            else if(type == PathChange.Type.TRI_ENTER) {
              WingedEdge enterEdge = o.edge;
              // Non-door edges and internal door edges do not lead into a new room, so the room
              // checks are skipped for them.
              if(!enterEdge.isDoor() || enterEdge.isInternal()) {
                // cheap optimization: enterEdge not an interesting type
                // so we can skip all the other checks
              }
              else {
                ANode newNode =  o.tri.node;
                if (newNode == roomOrigin) {
                  // Re-entering the origin room is not allowed
                  return false;
                }

                //
                // Is the target tri in the same room as any prior tri?
                //
                PathGen.MTSearchNode mtnode = o.node;
                if (mtnode != null) {
                  // Starts from the parent, so the walk looks only at rooms reached before this
                  // change; its cost grows with the depth of the search chain.
                  mtnode = mtnode.parent;
                }
                while(mtnode != null) {
                  if (mtnode.destTri() != null) {
                    ANode prevNode = mtnode.destTri().node;
                    if (prevNode == newNode) {
                      return false;
                    }
                  }
                  mtnode = mtnode.parent;
                }
              }
            }
            return baseFilter.test(o);
          }
        };

    return doorToGoalDistanceImpl(doorStart, goal, searchFilter);
  }
  /**
   * A memoized entry in the door-to-goal table.
   * Holds a future <code>DoorToGoalValue</code>
   * @see DoorToGoalValue
   */
  public static class DoorToGoalPair implements Serializable {
    private static final long serialVersionUID = 1L;

    public final WingedEdge door1;
    public final PathGen.IPathGoal goal;
    public Future<DoorToGoalValue> val12;

    public DoorToGoalPair(WingedEdge door1, PathGen.IPathGoal goal) {
      this.door1 = door1;
      this.goal = goal;
      this.val12 = null;
    }

    public Future<DoorToGoalValue> getValue(WingedEdge startDoor) {
      return val12;
    }

    public void setValue(WingedEdge startDoor, Future<DoorToGoalValue> val) {
      val12 = val;
    }
  }

  /**
   * The value in the door-to-goal table
   * @see DoorToGoalPair
   */
  public static class DoorToGoalValue implements Serializable {
    private static final long serialVersionUID = 1L;

    public final WingedEdge door1;
    public final PathGen.IPathGoal goal;
    public final double dist;

    /**
     * Original estimate without any room traversal limits.
     */
    public final double naturalDist;

    private final DoorDir dir1;
    private final DoorDir dir2;
    public final TriPoint[] path;
    public final Set<Pair<WingedEdge,DoorDir>> usedDoors;

    public DoorToGoalValue(WingedEdge door1, PathGen.IPathGoal goal, double dist, double naturalDist,
        DoorDir dir1, DoorDir dir2, TriPoint[] path,
        Collection<Pair<WingedEdge,DoorDir>> usedDoors) {
      assert(usedDoors != null && Util.isOrdered(usedDoors));
      this.door1 = door1;
      this.goal = goal;
      this.dist = dist;
      this.dir1 = dir1;
      this.dir2 = dir2;
      this.naturalDist = naturalDist;
      this.path = path != null ? path : new TriPoint[0];
      // A Set argument is kept as the same object; any other collection is copied into a
      // LinkedHashSet, which keeps its order.
      this.usedDoors = (usedDoors == null || usedDoors instanceof Set)
          ? (Set<Pair<WingedEdge,DoorDir>>) usedDoors
          : new LinkedHashSet<>(usedDoors);
    }

    public DoorToGoalValue(DoorToGoalValue copyFrom) {
      this(copyFrom.door1, copyFrom.goal, copyFrom.dist, copyFrom.naturalDist,
          copyFrom.dir1, copyFrom.dir2, copyFrom.path, copyFrom.usedDoors);
    }

    public static DoorToGoalValue noPath(WingedEdge doorStart, PathGen.IPathGoal goal) {
      // An exit door uses its exit direction and every other door uses POSITIVE; usedDoors holds
      // only the start door, with a null direction.
      final DoorDir dir =
          doorStart.isExit() ? doorStart.getExitDir() : DoorDir.POSITIVE;
      return new DoorToGoalValue(
          doorStart, goal, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
          dir, dir, new TriPoint[0], Collections.singleton(new Pair<>(doorStart, (DoorDir) null)));
    }

    public static DoorToGoalValue zeroPath(WingedEdge door, PathGen.IPathGoal goal, ANode srcNode) {
      // The direction is the opposite of the door's direction relative to srcNode, with no path
      // points.
      final DoorDir dir = door.getDir(srcNode).opposite();
      return new DoorToGoalValue(
          door, goal, 0, 0, dir, dir, new TriPoint[0], Collections.singleton(new Pair<>(door, dir)));
    }

    public DoorToGoalValue setNaturalDist(double natDist) {
      // Returns a modified copy and leaves this instance unchanged; setDist does the same.
      return new DoorToGoalValue(
          door1, goal, dist, natDist, dir1, dir2, path, usedDoors);
    }

    public DoorToGoalValue setDist(double dist) {
      return new DoorToGoalValue(
          door1, goal, dist, naturalDist, dir1, dir2, path, usedDoors);
    }

    public boolean areDoorsConnected() {
      return !Double.isInfinite(dist);
    }

    public DoorDir getDir(WingedEdge door) {
      // Gives dir1 for door1 and dir2 for any other door.
      return door == door1 ? dir1 : dir2;
    }

    public ANode getDestNode(WingedEdge door) {
      DoorDir dir = getDir(door);
      assert dir != null;
      return door.getDestNode(dir);
    }

    private boolean isInitialized() {
      // A NaN dist marks a value that has not been initialized.
      return !Double.isNaN(dist);
    }

    public boolean isValid() {
      // Fails only for a connected, nonzero path without a start direction; dist 5 with dir1 null
      // is invalid, while an infinite dist is always valid.
      return isInitialized() && (!areDoorsConnected() || dist == 0 || dir1 != null);
    }

    private static boolean triContainsEdge(Tri tri, WingedEdge edge) {
      if(tri == null) return false;
      for(int m=0; m<3; m++) {
        if(tri.eu[m].wedge == edge) return true;
      }
      return false;
    }
  }

  /**
   * Memo key that compares doorStart and roomOrigin by identity and goal and pathFilter with
   * equals. A filter that does not override equals, such as a plain lambda, matches only itself.
   */
  public static class DoorToGoalKey implements Serializable {
    private static final long serialVersionUID = 1L;

    public final WingedEdge doorStart;
    public final PathGen.IPathGoal goal;
    public final ANode roomOrigin;
    public final Predicate<PathChange> pathFilter;
    private final int d_hashCode;

    public DoorToGoalKey(
        WingedEdge doorStart, PathGen.IPathGoal doorGoal, ANode roomOrigin,
        Predicate<PathChange> pathFilter
        ) {
      this.doorStart = doorStart;
      this.goal = doorGoal;
      this.roomOrigin = roomOrigin;
      this.pathFilter = pathFilter;
      this.d_hashCode = calcHashCode();
    }

    /**
     * A sum of the four parts' hashes plus a constant, computed once in the constructor; keys that
     * are equal under equals produce the same sum.
     */
    private int calcHashCode() {
      final int HASH_STIR = 1118783;
      return HASH_STIR +
          System.identityHashCode(doorStart) +
          goal.hashCode() +
          System.identityHashCode(roomOrigin) +
          pathFilter.hashCode();
    }

    @Override public int hashCode() {
      return d_hashCode;
    }

    @Override
    public boolean equals(Object obj) {
      if(obj == this) return true;
      if(!(obj instanceof DoorToGoalKey)) return false;
      DoorToGoalKey dtd = (DoorToGoalKey) obj;
      return (doorStart==dtd.doorStart &&
          goal.equals(dtd.goal) &&
          roomOrigin==dtd.roomOrigin &&
          pathFilter.equals(dtd.pathFilter)
      );
    }
  }
}
