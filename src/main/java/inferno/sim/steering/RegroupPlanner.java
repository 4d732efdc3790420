package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.PathChange;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.OccInfo;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.inverse.SeekInfo;
import inferno.sim.steering.inverse.Senses;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.inverse.WanderRoomSafe;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class RegroupPlanner implements IPathPlanner, Serializable {
  static final long serialVersionUID = 1L;

  public enum State {
    CONNECTED, //
    DISCONNECTED_LEADER_SIDE, //
    DISCONNECTED_NON_LEADER_SIDE //
  }

  private enum SpeedState {
    GO, SLOW_DOWN, STOP;
  }

  private State d_state; // The state of this agent within the group
  private IPathPlanner d_goalPathPlanner; // The path planner of the Goal
  private IPathPlanner d_goToLeaderPlanner; // The path planner used to go to the fixed leader
  private IPathPlanner d_currentPlanner; // The active path planner
  private OccAgent d_tempLeader;
  private double d_lastRepathTime = -Double.MAX_VALUE;
  private double d_lastUpdateUnreachableTime = -Double.MAX_VALUE;
  private static final double UPDATE_INTERVAL = 2.0; // (s)
  private static final double UPDATE_UNREACHABLE_INTERVAL = 5.0; // (s)

  private IPathPlanner d_goToClosestPlanner;
  private OccAgent d_closestOcc; // The closest occ from all the members of the group connected to the leader

  private OccGroup d_group = null;
  private double d_maxDistance;

  // Following fields are used to slow down/stop the agents
  private SpeedState speedState = SpeedState.GO; // To determine whether the agent should slow down, stop or move at full speed
  private double d_disconnectedTimer = 0.0;
  private static final double DISCONNECTED_UPDATE_INTERVAL = 1.0;

  // Following field is only used when requiring a fixed leader
  private OccAgent d_fixedLeader;
  private boolean d_ready;

  private boolean d_requiresLeader = false;

  private OccAgent d_agent;

  private double d_nextSensesUpdateTime = Double.NEGATIVE_INFINITY;
  private final static double SENSES_UPDATE_INTERVAL = 1; // (s)

  private boolean d_isInTheWay;

  private boolean d_membersLost;

  // Following fields are used so the state is computed
  // only once per time step
  private double d_lastUpdateTime = Double.NEGATIVE_INFINITY;
  private boolean d_newState;

  // Following fields are used for the cache of the paths
  private static final double PATH_UPDATE_INTERVAL = 2.0; // (s)
  private IPath d_goalPath;
  private double d_lastGoalRepathTime = Double.NEGATIVE_INFINITY;
  private IPath d_goToClosestPath;
  private double d_lastGoToClosestRepathTime = Double.NEGATIVE_INFINITY;
  private boolean d_doorCrossed = false;

  private Set<OccAgent> d_unreachableGroupMembers = new HashSet<>();

  /**
   * This function returns a RegroupPlanner with the following rules:<br>
   * If the agent is the leader of its group -> returns a RegroupPlanner which requires a leader, being himself.<br>
   * If the group of the agent requires a leader -> returns a RegroupPlanner which requires a leader, being the agent's leader.<br>
   * Else -> returns a RegroupPlanner without a fixed leader.
   * 
   * @param agent The agent
   * @param kb The Knowledge Base
   * @param pathPlanner The planner used to reach the goal
   * @return A RegroupPlanner
   */
  public static RegroupPlanner createRegroupPlanner(OccAgent agent, KB kb, IPathPlanner pathPlanner) {
    // A leader gets itself as fixed leader, so it never heads to a leader and only uses the
    // state-based choice.
    if (agent.getOcc().isGroupLeader) {
      return new RegroupPlanner(agent, kb, pathPlanner, agent);
    }
    else if (agent.getOcc().occupantGroup.requiresLeader && !agent.getOcc().isGroupLeader) {
      return new RegroupPlanner(agent, kb, pathPlanner, agent.getOcc().occupantGroup.getLeader());
    }
    return new RegroupPlanner(agent, kb, pathPlanner);
  }

  private RegroupPlanner(OccAgent agent, KB kb, IPathPlanner pathPlanner) {
    this(agent, kb, pathPlanner, null, false);
  }

  private RegroupPlanner(OccAgent agent, KB kb, IPathPlanner pathPlanner, OccAgent leader) {
    this(agent, kb, pathPlanner, leader, true);
  }

  private RegroupPlanner(OccAgent agent, KB kb, IPathPlanner pathPlanner, OccAgent fixedLeader, boolean requiresLeader) {
    d_agent = agent;
    if (requiresLeader) {
      setFixedLeader(fixedLeader);
      d_requiresLeader = true;
    }
    initPlanners(pathPlanner);
    initGroup(agent, kb);
  }

  public boolean initGroup(OccAgent agent, KB kb) {
    // d_ready is read from the group held before this call, so after a group switch it reflects
    // the old group (false on the very first call) until the next call.
    d_ready = (d_group != null) && d_group.isReady();

    if (Objects.equals(d_group, agent.getOcc().occupantGroup)) {
      return false;
    }
    else {
      d_group = agent.getOcc().occupantGroup;
      d_maxDistance = d_group.maxDistance;
      return true;
    }
  }

  public void initPlanners(IPathPlanner pathPlanner) {
    d_goalPathPlanner = pathPlanner;
    d_currentPlanner = pathPlanner;
  }

  // Fixed leader can be this agent or another
  private void setFixedLeader(OccAgent fixedLeader) {
    // A null leader is ignored, and any previous leader and planner stay in place.
    if (fixedLeader == null) {
      return;
    }
    d_fixedLeader = fixedLeader;

    // The target to reach
    ITpSource.AgentTpSource agentTpSrc = new ITpSource.AgentTpSource(d_fixedLeader);

    // The path planner to get to the leader
    d_goToLeaderPlanner = new LocallyQuickest(d_agent, new LocalTimeEstimate.QueueSizes(), new PointTarget(agentTpSrc));
  }

  @Override
  public IPath getPath(KB kb, OccAgent agent, boolean forceNewPath) {
    initGroup(agent, kb);
    updateState(agent, kb);

    // If need to only consider regrouping and an appropriate leader has been found, go to it
    if (d_requiresLeader && (d_fixedLeader != null) && (d_fixedLeader != agent)) {
      d_currentPlanner = this.d_goToLeaderPlanner;
      int ranking = d_group.getMembersRanking(agent);
      int rankingOfLeader = d_group.getMembersRanking(d_fixedLeader);

      // Members whose ranking value is below the leader's head for the goal instead of the leader.
      if (ranking < rankingOfLeader) {
        d_currentPlanner = d_goalPathPlanner;
      }
    }
    else {
      // If a door was crossed then force the RegroupPlanner to use the Goal path planner
      if (d_doorCrossed) {
        d_currentPlanner = this.d_goalPathPlanner;
        d_doorCrossed = false;
      }
      else {
        switch (this.d_state) {
          case CONNECTED:
            // For everyone in this state, GO TO GOAL
            d_currentPlanner = d_goalPathPlanner;
            break;
          case DISCONNECTED_NON_LEADER_SIDE:
            // TODO In the case of disconnections within the leader side, the leader should decide whether going to the CL or going to the uDoor
            // Then, the other members of the leader side compute their path based on where the leader is going
            int ranking = d_group.getMembersRanking(agent);
            int rankingOfClosest = d_group.getMembersRanking(d_closestOcc);

            // Members ranked at or above the closest connected member go towards it; the others
            // head to the goal.
            if (ranking >= rankingOfClosest) {
              d_currentPlanner = this.d_goToClosestPlanner;
            }
            else {
              // For group members ranked below the closest one: GO TO GOAL
              d_currentPlanner = this.d_goalPathPlanner;
            }
            break;
          case DISCONNECTED_LEADER_SIDE:
            // The GO TO closest member planner is not used
            // for anyone in this side (leader or not):
            // Go to goal.
            d_currentPlanner = d_goalPathPlanner;
            break;
        }
      }
    }

    Engine.TIME_ACCUM.begin("REGROUP PLANNER: GET PATH");
    // Goal and go-to-closest paths are cached and replaced only when forced, missing, or requested
    // by their planner. The go-to-leader path is computed on every call.
    if (d_currentPlanner == d_goalPathPlanner) {
      if (forceNewPath || d_goalPath == null || d_goalPathPlanner.needsNewPath(kb, agent, d_lastGoalRepathTime)) {
        d_goalPath = d_goalPathPlanner.getPath(kb, agent, forceNewPath);
        d_lastGoalRepathTime = kb.getCurrentSimTime();
      }

      Engine.TIME_ACCUM.end("REGROUP PLANNER: GET PATH");
      return d_goalPath;
    }
    else if (d_currentPlanner == d_goToClosestPlanner) {
      if (forceNewPath || d_goToClosestPath == null || d_goToClosestPlanner.needsNewPath(kb, agent, d_lastGoToClosestRepathTime)) {
        d_goToClosestPath = d_goToClosestPlanner.getPath(kb, agent, forceNewPath);
        d_lastGoToClosestRepathTime = kb.getCurrentSimTime();
      }

      Engine.TIME_ACCUM.end("REGROUP PLANNER: GET PATH");
      return d_goToClosestPath;
    }
    Engine.TIME_ACCUM.end("REGROUP PLANNER: GET PATH");
    return d_currentPlanner.getPath(kb, agent, forceNewPath);
  }

  @Override
  public boolean needsNewPath(KB kb, OccAgent agent, double lastRepathTime) {
    // FIRST of all check to make sure this agent is part of the same group!
    boolean newGroup = initGroup(agent, kb);
    // Clearing d_state forces the next call past the interval check and into a full state update.
    if (newGroup) {
      d_state = null;
      return true;
    }
    else if (kb.getCurrentSimTime() - d_lastRepathTime < PATH_UPDATE_INTERVAL && d_state != null) {
      return d_currentPlanner.needsNewPath(kb, agent, lastRepathTime);
    }
    else {
      d_lastRepathTime = kb.getCurrentSimTime();

      if (updateState(agent, kb)) {
        // Need to path choice this tick
        return true;
      }
      else {
        return d_currentPlanner.needsNewPath(kb, agent, lastRepathTime);
      }
    }
  }

  /**
   * Updates the state of this agent at most once per simulation time.
   * 
   * @return Whether the state changed
   */
  protected boolean updateState(OccAgent agent, KB kb) {
    Engine.TIME_ACCUM.begin("REGROUP PLANNER: UPDATE STATE");
    // getPath, needsNewPath and the seek behaviours can all call this in one tick. The cached
    // d_newState makes every call in that tick report the same change, instead of false after the
    // first.
    if (d_lastUpdateTime == kb.getCurrentSimTime()) {
      Engine.TIME_ACCUM.end("REGROUP PLANNER: UPDATE STATE");
      return d_newState;
    }
    d_lastUpdateTime = kb.getCurrentSimTime();

    State newState = findState(agent, kb);
    updateIsInTheWay(kb, newState);
    // Each member writes its own disconnect verdict to the group on every tick.
    d_group.setDisconnected(groupShouldDisconnect(kb, agent, newState), kb.getCurrentSimTime());

    Engine.TIME_ACCUM.end("REGROUP PLANNER: UPDATE STATE");
    if (newState != d_state) {
      d_state = newState;
      d_newState = true;
      return d_newState;
    }
    d_newState = false;
    return d_newState;
  }

  /**
   * @param newState
   *          should already be up to date
   */
  private boolean groupShouldDisconnect(KB kb, OccAgent agent, State newState) {
    if (newState == State.CONNECTED) {
      return false;
    }
    else {
      // While every disconnected member is lost or stuck, the group only disconnects if none is
      // lost and the temporary leader has no outsider in the way. Otherwise disconnection is
      // requested as soon as any split exists.
      if (allDisconnectedStuck()) {
        if (d_membersLost) {
          /*
           * The agents are disconnected & some of the disconnected members are lost.
           * The agents will not disconnect for now.
           */
          return false;
        }
        else {
          return !isInTheWay(kb, true);
        }
      }
      else {
        return true;
      }
    }
  }

  private boolean allDisconnectedStuck() {
    // True while the stuck timer set in findState is pending.
    return d_disconnectedTimer != 0.0;
  }

  /**
   * Possibly updates {@link #d_closestOcc}.
   * 
   * @return The updated state of the group
   */
  private State findState(OccAgent thisAgent, KB kb) {
    updateFixedLeader();

    updateUnreachableGroupMembers(kb);

    if (d_fixedLeader == null) {
      double minDist = Double.MAX_VALUE;

      /* Look for the agent(s) which is/are the closest to its own bottleneck */
      OccAgent tempLeader = null;
      // The temporary leader is the highest-ranking reachable member with the least remaining
      // distance; members with no known distance are skipped.
      for (OccAgent o : d_group.getHighestRankingAgents()) {
        if (d_unreachableGroupMembers.contains(o)) {
          continue;
        }
        Double dist = o.getRemainingDistance();
        if (dist != null && dist < minDist) {
          minDist = dist;
          tempLeader = o;
        }
      }

      // If all members are within the unreachable set then the agent will not have changed
      if (tempLeader != null) {
        if (!Objects.equals(tempLeader, d_tempLeader)) {
          d_tempLeader = tempLeader;
        }
      }

      // With no usable candidate the agent is treated as connected, and d_tempLeader keeps its
      // previous value.
      if (tempLeader == null) {
        return State.CONNECTED;
      }
    }
    else {
      d_tempLeader = d_fixedLeader;
    }

    /* Getting what of the group is connected to the leader and what is not */
    Set<OccAgent> connectedToLeader = getOccsConnectedTo(d_tempLeader, d_group.getMembers(), d_maxDistance);

    // d_disconnectedTimer is 0.0 while the disconnected members are not all stuck. Otherwise it
    // holds the time of the next check, one second ahead, and the stuck verdict is kept until that
    // time is reached.
    if (d_disconnectedTimer == 0.0 || d_disconnectedTimer <= kb.getCurrentSimTime()) {
      if (connectedToLeader.size() < d_group.getMembers().size()) {
        // count as disconnectedStuck if every occ is lost or stuck
        Set<OccAgent> disconnectedFromLeader = new LinkedHashSet<>(d_group.getMembers());
        disconnectedFromLeader.removeAll(connectedToLeader);
        boolean allDisconnectedStuck = true;
        d_membersLost = false; // compute this here to remove extra iterations
        // The scan stops at the first member that is neither lost nor stuck, so d_membersLost only
        // covers members seen before it. In that case the timer is reset to 0.0 and
        // groupShouldDisconnect does not read d_membersLost.
        for (OccAgent a : disconnectedFromLeader) {
          if (a.isLost()) {
            d_membersLost = true;
          }
          if (!a.isLost() && !a.isStuck(kb)) {
            allDisconnectedStuck = false;
            break;
          }
        }

        d_disconnectedTimer = allDisconnectedStuck ? kb.getCurrentSimTime() + DISCONNECTED_UPDATE_INTERVAL : 0.0;
      }
      else {
        d_disconnectedTimer = 0.0;
      }
    }

    // Full connection only counts once the group reports ready; before that, even a fully linked
    // group yields a disconnected state.
    if (connectedToLeader.size() == d_group.getMembers().size() && d_ready) { // Connected
      return State.CONNECTED;
    }
    else {
      if (connectedToLeader.contains(thisAgent)) {
        return State.DISCONNECTED_LEADER_SIDE;
      }
      else {
        OccAgent closestOcc = getClosestOcc(thisAgent, connectedToLeader, kb.getParams().local_tail_tol_frac);
        // A new LocallyQuickest planner is built only when the target changes, so the same target
        // keeps the same planner across ticks.
        if (closestOcc != null && !Objects.equals(closestOcc, d_closestOcc)) {
          d_closestOcc = closestOcc;
          ITpSource.AgentTpSource agentTpSrc = new ITpSource.AgentTpSource(d_closestOcc);
          d_goToClosestPlanner = new LocallyQuickest(thisAgent, new LocalTimeEstimate.QueueSizes(), new PointTarget(agentTpSrc));
        }
        // When no closest member is found, d_closestOcc is cleared but the previous go-to-closest
        // planner is kept.
        if (closestOcc == null) {
          d_closestOcc = null;
        }
        return State.DISCONNECTED_NON_LEADER_SIDE;
      }
    }
  }

  /**
   * Fills {@link #d_unreachableGroupMembers} with the group members which some other group member cannot reach.
   * If ALL group members are unreachable then nothing is kept in {@link #d_unreachableGroupMembers}.
   */
  private void updateUnreachableGroupMembers(KB kb) {
    // Reachability only matters when choosing a temporary leader, which a fixed leader makes
    // unnecessary.
    if (d_fixedLeader != null) {
      return;
    }
    // This runs at most every UPDATE_UNREACHABLE_INTERVAL seconds; the -Double.MAX_VALUE start
    // makes the first call run.
    if (kb.getCurrentSimTime() < d_lastUpdateUnreachableTime + UPDATE_UNREACHABLE_INTERVAL) {
      return;
    }
    d_lastUpdateUnreachableTime = kb.getCurrentSimTime();

    d_unreachableGroupMembers.clear();

    {
      // if all group members are in the same room, then they are definitely mutually reachable
      ANode room = null;
      boolean sameRoom = true;
      for (OccAgent agent : d_group.getMembers()) {
        if (room == null) {
          room = agent.getOcc().curNode;
        }
        else if (room != agent.getOcc().curNode) {
          sameRoom = false;
          break;
        }
      }
      if (sameRoom) {
        return;
      }
    }
    // Filters are built on this thread before any task starts; the tasks only read them.
    Predicate<Tri> triFilter = TriFilters.filterDangerous(Filters.rejectAll(ANode.class), false);
    final Map<OccAgent, Predicate<PathChange>> pathFilters = new HashMap<>(d_group.getMembers().size());
    for (OccAgent agent : d_group.getMembers()) {
      pathFilters.put(agent, agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(), OccAgent.PathFilterType.TRANSIENT));
    }
    List<Pair<OccAgent, Future<Boolean>>> futures = new ArrayList<>(d_group.getMembers().size());
    ExecutorService executor = kb.getGroupExecutorWorker();

    // One task per member. A member counts as unreachable if any other member in a different node
    // cannot reach it; members sharing its node are assumed to reach it.
    for (final OccAgent target : d_group.getMembers()) {
      Future<Boolean> future = executor.submit(new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          ITpSource.AgentTpSource source = new ITpSource.AgentTpSource(target);
          PointTarget pointTarget = new PointTarget(source);
          for (OccAgent agent : d_group.getMembers()) {
            if (agent == target) {
              continue;
            }
            if (agent.getOcc().curNode == target.getOcc().curNode) {
              continue;
            }
            Predicate<PathChange> pathFilter;
            synchronized (pathFilters) {
              pathFilter = pathFilters.get(agent);
            }
            if (!pointTarget.isReachable(kb, agent, pathFilter, null, null)) {
              return false;
            }
          }
          return true;
        }
      });
      futures.add(new Pair<>(target, future));
    }
    // Results are read in submission order; a failed or interrupted task aborts the whole update
    // with a RuntimeException.
    for (Pair<OccAgent, Future<Boolean>> future : futures) {
      boolean isReachable;
      try {
        isReachable = future.v2.get();
      }
      catch (Throwable t) {
        throw new RuntimeException(t);
      }
      if (!isReachable) {
        d_unreachableGroupMembers.add(future.v1);
      }
    }
    if (d_unreachableGroupMembers.size() == d_group.getMembers().size()) {
      // all group members are unreachable.
      // We don't need to consider it as unreachable and our mechanism for switching leaders
      // might get stuck because this function is called even if the leader is still valid
      d_unreachableGroupMembers.clear();
    }
  }

  /**
   * Follows the group's current leader. Once the fixed leader is done, d_requiresLeader is
   * cleared, so the first branch can no longer fire.
   */
  private void updateFixedLeader() {
    // Check fixed leader to see if updating needs to be made
    if (d_requiresLeader && (d_fixedLeader == null || d_fixedLeader != d_group.getLeader())) {
      // new leader
      setFixedLeader(d_group.getLeader());
    }
    else if (d_fixedLeader != null && d_fixedLeader.isDone()) {
      // the leader is done: stop following it
      d_requiresLeader = false;
      d_fixedLeader = null;
      d_goToLeaderPlanner = null;
    }
  }

  private OccAgent getClosestOcc(OccAgent agent, Set<OccAgent> agents, double tailToleranceFraction) {
    double maxDistToOcc = -Double.MAX_VALUE;

    // Fitness is twice the distance plus the angle in radians between the seek direction and the
    // candidate. The distance is first scaled by the farthest candidate into 0..1. For example,
    // half the farthest distance at a right angle gives 2·0.5 + π/2 ≈ 2.57, and the lowest fitness
    // wins.
    BiFunction<Double, Double, Double> fitness = (dist, angleCost) -> (2 * dist) + angleCost;

    OccAgent closestAgent = null;
    Point3d pos = agent.getPos();

    // Get the maximum distance between agent and any of agents
    for (OccAgent a : agents) {
      double d = pos.distance(a.getPos());
      if (d > maxDistToOcc) {
        maxDistToOcc = d;
      }
    }

    IParametric3D seekCurve = agent.getSeekCurve();
    Vector3d goalVel = (seekCurve != null) ? seekCurve.getTangent(0.0) : null;
    double goalVelLen = (goalVel != null) ? goalVel.length() : Double.NaN;

    // Get the fitness value of each occ
    double minFitness = Double.MAX_VALUE;

    for (OccAgent a : agents) {
      // Distance is weighed by its maximum value
      Point3d otherPos = a.getPos();
      double d = pos.distance(otherPos) / maxDistToOcc;
      // π, the worst angle, is used when there is no seek curve, when its tangent has near-zero
      // length, or when the candidate lies at a different height.
      double angle = Math.PI;
      if (seekCurve != null) {
        Vector3d toAgent = Util3D.vector(pos, otherPos);
        if (!theUtil.eq0(goalVelLen, 1e-4) && theUtil.eq0(toAgent.z, 1e-4)) {
          angle = Inter.angleAbs(goalVel, toAgent);
        }
      }

      double f = fitness.apply(d, angle);

      if (f < minFitness) {
        minFitness = f;
        closestAgent = a;
      }
    }

    // The goal here is to avoid picking tails of varying lengths that are close together. Instead,
    // if there are tails that are within some tolerance of each other, keep the same bottle neck.
    if (closestAgent != null && d_closestOcc != null && closestAgent != d_closestOcc) {
      double minTailTol = agent.getOccupantRadius() * 2;
      double dist1 = d_closestOcc.getPos().distance(pos);
      double dist2 = closestAgent.getPos().distance(pos);
      // Example: with radius 0.25 and fraction 0.1, an old target 8.0 m away and a new one 8.6 m
      // away give tol = max(0.5, 0.86) = 0.86. The 0.6 m difference is inside it, so the old
      // target is kept.
      double tol = Math.max(minTailTol, Math.max(dist1, dist2) * tailToleranceFraction);

      if (theUtil.eq(dist1, dist2, tol)) {
        // Force the bottle neck to stay the same
        return d_closestOcc;
      }
    }
    return closestAgent; // null if agents is empty
  }

  /**
   * Breadth-first grouping. Two agents are linked when the gap between their shapes, combined with
   * their height difference as sqrt(gap² + dz²), is at most maxDistance. For example, a gap of 3
   * and dz of 4 give 5, so they are linked when maxDistance ≥ 5. The returned set always holds
   * firstAgent, even if it is not in allAgents.
   */
  private static Set<OccAgent> getOccsConnectedTo(OccAgent firstAgent, Set<OccAgent> allAgents, double maxDistance) {
    /*
     * Breadth-first search from firstAgent over the agents whose gap (including height difference) is within maxDistance.
     */
    Set<OccAgent> open = new LinkedHashSet<>();
    Set<OccAgent> toRemoveRemaining, toRemoveOpen, remaining = new LinkedHashSet<>(allAgents);
    remaining.remove(firstAgent);
    Set<OccAgent> close = new LinkedHashSet<>(), toAddOpen;
    open.add(firstAgent);
    double gap, maxDistSquared = maxDistance * maxDistance, distSquared;
    while (!open.isEmpty()) {
      toRemoveOpen = new LinkedHashSet<>();
      toAddOpen = new LinkedHashSet<>();
      for (OccAgent agent : open) {
        if (close.contains(agent)) {
          continue;
        }
        toRemoveRemaining = new LinkedHashSet<>();
        for (OccAgent other : remaining) {
          if (close.contains(other) || open.contains(other)) {
            continue;
          }
          gap = Inter.getOccGap(agent.getShape(), other.getShape());
          // Squared values are compared so no square root is taken per pair.
          distSquared = Math.pow(gap, 2) + Math.pow(agent.getPos().z - other.getPos().z, 2);
          if (distSquared <= maxDistSquared) {
            toAddOpen.add(other);
            toRemoveRemaining.add(other);
          }
        }
        // Agents linked here leave remaining, so later passes never test them again.
        remaining.removeAll(toRemoveRemaining);
        toRemoveOpen.add(agent);
        close.add(agent);
      }
      open.addAll(toAddOpen);
      open.removeAll(toRemoveOpen);
    }
    return close;
  }

  @Override
  public void doorCrossed(double t, OccAgent agent, DoorQueue queue) {
    // The flag makes the next getPath use the goal planner. Each planner is notified once, the
    // active one first; the go-to-leader planner is notified only when it is active.
    d_doorCrossed = true;
    d_currentPlanner.doorCrossed(t, agent, queue);
    if (!d_currentPlanner.equals(d_goalPathPlanner)) {
      d_goalPathPlanner.doorCrossed(t, agent, queue);
    }
    if ((d_goToClosestPlanner != null) && !d_currentPlanner.equals(d_goToClosestPlanner)) {
      d_goToClosestPlanner.doorCrossed(t, agent, queue);
    }
  }

  @Override
  public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent) {
    return d_currentPlanner.getTransientEdgeFilter(kb, agent);
  }

  public boolean seeksGoal() {
    return d_currentPlanner == d_goalPathPlanner;
  }

  public State getState() {
    return this.d_state;
  }

  protected static class RegroupPlannerSeek extends Seek {
    private final double leaderComfortDistance = 1.0;
    private final RegroupPlanner pathPlanner;

    private final WanderRoom wanderRoom;

    public RegroupPlannerSeek(KB kb, OccAgent agent, RegroupPlanner pathPlanner) {
      super(kb, agent, pathPlanner, Double.NaN);
      this.pathPlanner = pathPlanner;

      wanderRoom = new WanderRoom(kb, agent, Collections.singleton(agent.getOcc().curNode), true);
    }

    @Override
    protected double calcSeekSpeed(KB kb, OccInfo oi, IParametric3D seekCurve) {
      // Within leaderComfortDistance of the fixed leader, a follower stops before the group speed
      // state is consulted.
      if (pathPlanner.d_requiresLeader && pathPlanner.d_fixedLeader != null && oi.oa != pathPlanner.d_fixedLeader) {
        double d = oi.oa.getPos().distance(pathPlanner.d_fixedLeader.getPos());
        if (d < leaderComfortDistance) {
          return 0; // I've caught up with the leader
        }
      }
      pathPlanner.updateSpeedState(kb, oi.oa);
      // The group's minimum velocity caps everyone except members on the non-leader side, who need
      // to catch up.
      double speedLimit = pathPlanner.getState() != State.DISCONNECTED_NON_LEADER_SIDE ? pathPlanner.getMinVel() : Double.MAX_VALUE;
      switch (pathPlanner.speedState) {
        case GO:
          double speed = super.calcSeekSpeed(kb, oi, seekCurve);
          return Math.min(speed, speedLimit);
        case SLOW_DOWN:
          // Speed falls linearly from full to zero over the group's slowdownTime, counted from its
          // slowDownStart.
          double speedFraction = getSpeedFraction(kb.getCurrentSimTime() - pathPlanner.d_group.slowDownStart, pathPlanner.d_group.slowdownTime);
          return Math.min(super.calcSeekSpeed(kb, oi, seekCurve), speedLimit) * speedFraction;
        default: // STOP:
          return 0;
      }
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
      pathPlanner.initGroup(agent, kb);

      // Until the group is ready, the agent wanders in the room it was in when this seek was
      // built, and the curve is marked as not seeking.
      if (!pathPlanner.d_ready) {
        SeekCurve curve = wanderRoom.generateSeekCurve(kb, agent);
        return curve.seeking ? new SeekCurve(curve.curve, curve.wallSlider, curve.transientPathFilter, false) : curve;
      }

      return super.generateSeekCurve(kb, agent);
    }

    @Override
    public SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve seek) {
      if (!pathPlanner.d_ready) {
        return wanderRoom.getSeekInfo(kb, oi, seek);
      }
      return super.getSeekInfo(kb, oi, seek);
    }
  }

  /**
   * A WanderRoomSafe which avoids using the WanderRoom behavior when the group is not connected
   * 
   */
  public static class RegroupPlannerWanderRoomSafe extends WanderRoomSafe {
    private final RegroupPlanner d_regroupPlanner;
    private final Seek d_regroupSeek;
    private final PathFollow d_pathFollow;

    public RegroupPlannerWanderRoomSafe(OccAgent agent, KB kb, ISeekCalc wanderSeek, Collection<ANode> rooms, IPathPlanner backupPlanner) {
      super(wanderSeek, rooms, backupPlanner);
      d_pathFollow = agent.getPathFollow();
      // Only agents whose path follower uses a RegroupPlanner get the regroup seek; all others
      // behave as a plain WanderRoomSafe.
      if (agent.getPathFollow() != null && agent.getPathFollow().getPathPlanner() instanceof RegroupPlanner) {
        d_regroupPlanner = (RegroupPlanner) agent.getPathFollow().getPathPlanner();
        d_regroupSeek = new Seek(kb, agent, d_regroupPlanner, Double.NaN);
      }
      else {
        d_regroupPlanner = null;
        d_regroupSeek = null;
      }
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
      if (d_regroupPlanner == null) {
        return super.generateSeekCurve(kb, agent);
      }

      d_regroupPlanner.updateState(agent, kb);

      // Wandering is only allowed while the group is connected; otherwise the agent seeks along
      // the regroup planner's path.
      if (d_regroupPlanner.getState() == State.CONNECTED) {
        return super.generateSeekCurve(kb, agent);
      }

      return d_regroupSeek.generateSeekCurve(kb, agent);
    }

    @Override
    public PathFollow getPathFollow(OccAgent agent) {
      return d_pathFollow;
    }
  }

  protected static class RegroupPlannerMoveToGoal extends MoveToGoal {
    private RegroupPlanner pathPlanner;

    public RegroupPlannerMoveToGoal(KB kb, OccAgent agent, RegroupPlanner pathPlanner) {
      super(kb, agent, pathPlanner);
      this.pathPlanner = pathPlanner;
    }

    @Override
    public Steer steer(KB kb, OccAgent agent, SeekCurve seek, Predicate<OccAgent> agentFilter) {
      pathPlanner.initGroup(agent, kb);
      pathPlanner.updateSpeedState(kb, agent);
      double speedLimit = pathPlanner.getState() != State.DISCONNECTED_NON_LEADER_SIDE ? pathPlanner.getMinVel() : Double.MAX_VALUE;
      switch (pathPlanner.speedState) {
        case GO:
          Vector3d dir = clampVel(getDesiredVel(seek.curve, agent.getOcc(), kb), speedLimit);
          return new Steer(null, dir, dir, agent.getOcc().priority, 1, Filters.acceptAll(), false);
        case SLOW_DOWN:
          double speedFraction = getSpeedFraction(kb.getCurrentSimTime() - pathPlanner.d_group.slowDownStart, pathPlanner.d_group.slowdownTime);
          dir = clampVel(getDesiredVel(seek.curve, agent.getOcc(), kb), speedLimit);
          dir.scale(speedFraction);
          return new Steer(null, dir, dir, agent.getOcc().priority, 1, Filters.acceptAll(), false);
        default: // STOP
          dir = new Vector3d(0, 0, 0);
          return new Steer(null, dir, dir, agent.getOcc().priority, 1, Filters.acceptAll(), false);
      }
    }

    /**
     * Scales desiredVel in place rather than on a copy.
     */
    private Vector3d clampVel(Vector3d desiredVel, double speedLimit) {
      if (desiredVel.length() <= speedLimit) {
        return desiredVel;
      }
      else {
        desiredVel.normalize();
        desiredVel.scale(speedLimit);
        return desiredVel;
      }
    }
  }

  /**
   * Calculate how much the agents should slow down or stop depending on the given timer
   * 
   * @param timeElapsed The elapsed time (in seconds)
   * @param timeTotal The time expected for the speed fraction to reach zero
   * @return The speed fraction (a real number between 0 and 1)
   */
  private static double getSpeedFraction(double timeElapsed, double timeTotal) {
    // Example: 1.5 s elapsed of 3 s gives 0.5. Once past the total it stays at 0, and a zero total
    // means stopping at once.
    double speedFraction = timeTotal != 0.0 ? 1 - Math.min(timeElapsed / timeTotal, 1) : 0;
    assert speedFraction >= 0 && speedFraction <= 1;
    return speedFraction;
  }

  public double getMinVel() {
    return d_group.getMinVel();
  }

  /**
   * Sets the speedState of this agent from the speed state of the group.
   */
  public void updateSpeedState(KB kb, OccAgent agent) {
    // Reset to GO on every call. Only leader-side members follow the group's slow-down or stop,
    // and only while no outsider is in their way.
    OccGroup.SpeedState groupSpeedState = d_group.getSpeedState();
    speedState = SpeedState.GO;
    if (groupSpeedState == OccGroup.SpeedState.SLOW_DOWN) {
      if (d_state == State.DISCONNECTED_LEADER_SIDE) {
        speedState = !isInTheWay(kb, false) ? SpeedState.SLOW_DOWN : SpeedState.GO;
      }
    }
    else if (groupSpeedState == OccGroup.SpeedState.STOP) {
      if (d_state == State.DISCONNECTED_LEADER_SIDE) {
        speedState = !isInTheWay(kb, false) ? SpeedState.STOP : SpeedState.GO;
      }
    }
  }

  /**
   * The reason why an occ should exclude itself on being in the way or not is because:<br>
   * "I get to go when I am not in the way; if I am, I have to try my hardest to go."
   */
  private void updateIsInTheWay(KB kb, State state) {
    // Only leader-side members can be in the way, and the result is published to the group every
    // tick.
    if (state != State.DISCONNECTED_LEADER_SIDE) {
      d_isInTheWay = false;
    }
    else {
      // This function already sets the variable d_isInTheWay for this agent
      isInTheWay(kb, false);
    }
    d_group.setInTheWay(d_agent, d_isInTheWay);
  }

  /**
   * Whether anyone who is not a member of this group is within twice the occupant radius of THIS agent.
   * "If someones isn't a member of the group and he is in the way of this agent, then it is in the way for everyone of the group"
   */
  private boolean isInTheWay(KB kb, boolean leaderOnly) {
    // With leaderOnly set, any member other than the temporary leader reports false without
    // touching the cached value.
    if (leaderOnly && d_agent != d_tempLeader) {
      return false;
    }
    // The sensed result is reused for SENSES_UPDATE_INTERVAL seconds.
    if (kb.getCurrentSimTime() < d_nextSensesUpdateTime) {
      return d_isInTheWay;
    }
    // This branch does not advance d_nextSensesUpdateTime, so the node is checked again on every
    // call.
    if (d_agent.getOcc().curNode.shouldExitTransport()) {
      // agents on the line are always in the way
      d_isInTheWay = true;
      return d_isInTheWay;
    }

    // Only outsiders within two occupant radii count; group members never do.
    double searchRad = 2 * d_agent.getOccupantRadius();
    Senses senses = new Senses(kb, new Senses.Memory(), d_agent, null,
        null, 0., Collections.singletonList(new Senses.AgentFilter(0, Predicates.alwaysTrue(), searchRad, 0)));
    Collection<OccAgent> closeOccs = senses.getNearOccs(0, new OccInfo(kb, d_agent, null, Predicates.alwaysTrue()));

    d_isInTheWay = closeOccs.stream().anyMatch(a -> !d_group.getMembers().contains(a));
    d_nextSensesUpdateTime = kb.getCurrentSimTime() + SENSES_UPDATE_INTERVAL;

    return d_isInTheWay;
  }

  public OccAgent getTempLeader() {
    return d_tempLeader;
  }

  @Override
  public void update(KB kb, OccAgent oa) {
    // The go-to-leader planner is not updated here.
    if (d_goalPathPlanner != null) {
      d_goalPathPlanner.update(kb, oa);
    }
    if (d_goToClosestPlanner != null) {
      d_goToClosestPlanner.update(kb, oa);
    }
  }

  @Override
  public void setRoom(ANode room, OccAgent agent) {
    if (d_goalPathPlanner != null && d_goalPathPlanner instanceof LocallyQuickest) {
      ((LocallyQuickest) d_goalPathPlanner).setRoom(room, agent);
    }
    if (d_goToClosestPlanner != null && d_goToClosestPlanner instanceof LocallyQuickest) {
      ((LocallyQuickest) d_goToClosestPlanner).setRoom(room, agent);
    }
  }
}
