/*
 * Chooses, for one occupant agent standing in one room, which local target to head for next: a
 * non-internal door of the room, an elevator transport edge, or a target supplied by the global
 * target. getPath drives the work: checkCache drops cached data when the knowledge base's path
 * estimates change, candidate targets are gathered and given tail estimates to the global target,
 * a backtrack filter and reachability test prune them, and getBestTarget picks a winner from local
 * path length, queue and travel times, and tail distance. Selection state is shared across calls
 * in the d_ fields; invalidate resets it, and doorCrossed and setRoom move the planner into a new
 * room. After each selection the transient edge filter is rebuilt so that, of the current room's
 * edges, only doors on the chosen local path are accepted.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.ElevatorModel;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.IPath;
import inferno.sim.path.PartialPath;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.IPathPlanner;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Keeps planning state across calls; the target caches are null until getPath rebuilds them, and
 * invalidate clears the selection whenever the room or estimates change.
 */
public class LocallyQuickest implements IPathPlanner, Serializable {

    static final long serialVersionUID = 1L;
    
    /**
     * Supplies extra local targets, the tail estimates from each target to the goal, and the
     * room-change signal read by needsNewPath and update.
     */
    private IGlobalTarget d_globalTarget;
    /**
     * Candidate target to tail estimate and evaluation memory; null means getPath must rebuild it,
     * and after validation its keys are trimmed to the valid targets.
     */
    private Map<ILocalTarget, TargetInfo> d_localTargetInfo;
    /**
     * Targets that passed the backtrack filter and have a local path; null forces getPath to
     * recompute them.
     */
    private List<ILocalTarget> d_validLocalTargets;
    /**
     * Change id of the path estimates used for the current caches; starts at -1 and is replaced
     * whenever checkCache sees a different id.
     */
    private int d_estimateId;
    /**
     * Queue and travel time estimator; its memory is cleared on every invalidate and when every
     * tested target reports an infinite queue time.
     */
    private LocalTimeEstimate d_estimator;
    /**
     * Currently chosen target; null after invalidate, which makes needsNewPath return true.
     */
    private ILocalTarget d_prevBestLocalTarget;
    /**
     * Path to the current target, reused by evalLocalPath when no re-plan of the current target is
     * requested.
     */
    private LQuickPath d_prevBestLocalTargetPath;
    /**
     * Sim time the current target was first chosen; positive infinity when none, and only the
     * current target passes this time to its queue estimate.
     */
    private double d_tBestLocalTargetFirstChosen;
    /**
     * Sim time of the last getPath call; needsNewPath schedules the next evaluation from it, and
     * negative infinity makes the next check due at once.
     */
    private double d_tBestLocalTargetEvaluated;
    /**
     * Number of getPath calls since the last invalidate; exactly one makes needsNewPath scale the
     * repath interval by the agent's real time modifier.
     */
    private int d_numEvals;
    /**
     * Occupant's total distance at the last invalidate, so the cost function sees only the
     * distance walked since then.
     */
    private double d_distTravelledLastReset;
    /**
     * Occupant's total distance at the last getPath or cache rebuild; getBestTarget subtracts it
     * to shrink estimated path lengths and to detect movement.
     */
    private double d_prevDistTravelled;
    /**
     * Cached result of getTransientEdgeFilter; rebuilt at the end of every getPath.
     */
    private Predicate<WingedEdge> d_transientEdgeFilter;
    /**
     * Room in which planning happens; null until the first getPath or setRoom, and changed by
     * doorCrossed.
     */
    protected ANode d_room;
    /**
     * Remembers visited rooms and crossed doors so targets that lead back through them can be
     * filtered out.
     */
    private Backtrack d_backtrack;

    public LocallyQuickest(OccAgent agent, LocalTimeEstimate estimator, IGlobalTarget target)
    {
        d_estimator = estimator;
        d_globalTarget = target;
        d_room = null;
        // Must run after d_estimator is assigned, since invalidate clears the estimator's memory
        // and reads the occupant's distance.
        invalidate(agent, true);
        d_estimateId = -1;
        // Starts with no room and no accepted path doors; getPath replaces this after its first
        // selection.
        d_transientEdgeFilter = getTransientEdgeFilter(null, Collections.<WingedEdge>emptySet(), true);
        d_backtrack = new Backtrack();
    }
    
    /**
     * Edges that are either in acceptEdges or not edges of currRoom form the predicate handed to
     * EdgeFilters.filterDangerous; getPath passes the doors of the chosen local path as
     * acceptEdges.
     */
    private static Predicate<WingedEdge> getTransientEdgeFilter(ANode currRoom, Set<WingedEdge> acceptEdges, boolean filterOnewayDoors)
    {
        Predicate<WingedEdge> potDangerousEdgeFilter = Predicates.or(Filters.accept(acceptEdges), EdgeFilters.acceptRoomEdges(currRoom).negate());
        return EdgeFilters.filterDangerous(potDangerousEdgeFilter, filterOnewayDoors);
    }
    
    // invalidates any cached information if the distance estimates have changed
    public void checkCache(KB kb, OccAgent agent)
    {
        // Called at the start of each getPath; it leaves the current target in place, so a target
        // that stays valid after the rebuild is kept.
        Estimate est = kb.getPathEstimates();
        if (est.getChangeId() != d_estimateId)
        {                    
            // recalculate local targets if the estimates have changed
            d_localTargetInfo = null;  
            d_validLocalTargets = null;
            
            // Resetting the baseline here means the next path length shrink in getBestTarget
            // counts only distance walked after the rebuild.
            d_prevDistTravelled = agent.getOcc().totalDistanceMeters;
            
            d_globalTarget.invalidate();
            d_estimateId = est.getChangeId();
        }
    }
        
    // record any backtracking and room changes when crossing doors
    @Override
    public void doorCrossed(double t, OccAgent agent, DoorQueue queue)
    {
        // Before the first getPath there is no room to leave, so crossings are ignored.
        if (d_room == null)
            return;
                    
        assert(queue.getR1() == d_room || queue.getR2() == d_room);
        
        // The destination is the queue's room that is not the current one; if both sides are the
        // current room nothing changes below.
        ANode destNode = (queue.getR1() == d_room ? queue.getR2() : queue.getR1());
        
        if (d_room != destNode) {
            // update topological/door backtrack prevention info
            d_backtrack.update(this, queue, destNode);
            
            d_room = destNode;
            // A new room needs a whole new target set, so all caches and the current choice are
            // dropped.
            invalidate(agent, true);
        }
    }
    
    // gets the room node on the other side of a door from currRoom
    private ANode getDestNode(ANode currRoom, WingedEdge door)
    {
        // Whenever currRoom is not node1 the result is node1, including when currRoom lies on
        // neither side.
        ANode node1 = door.getNode1();
        return (currRoom == node1 ? door.getNode2() : node1);
    }
    
    /**
     * Resets the selection so needsNewPath returns true and the next evaluation starts fresh; with
     * recalcTargets false the target caches survive, as getPath needs when only the current target
     * dropped out of the valid list.
     */
    public void invalidate(OccAgent agent, boolean recalcTargets)
    {
        d_prevBestLocalTarget = null;
        d_tBestLocalTargetFirstChosen = Double.POSITIVE_INFINITY;
        d_tBestLocalTargetEvaluated = Double.NEGATIVE_INFINITY;
        d_distTravelledLastReset = agent.getOcc().totalDistanceMeters;
        d_numEvals = 0;
        
        d_estimator.clearAllMemory();
        
        if (recalcTargets) {
            d_localTargetInfo = null;
            d_validLocalTargets = null;
        }
    }
    
    // all transient edges besides non-room edges and the doors that are part of the current path are filtered out
    @Override
    public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent)
    {
        // Ignores its arguments and returns the filter built at the end of the last getPath.
        return d_transientEdgeFilter;
    }
    
    private Predicate<PathChange> getPathPlanningFilter(KB kb, OccAgent agent)
    {
        // Restricts triangles to the current room, or accepts all rooms while the room is unknown,
        // before dangerous triangles are filtered.
        Predicate<ANode> nodeFilter = (d_room != null ? Filters.accept(d_room) : Filters.acceptAll(ANode.class));
        Predicate<Tri> triFilter = TriFilters.filterDangerous(nodeFilter, true);
        return agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(), OccAgent.PathFilterType.LOCAL);
    }
      
    private boolean isCurrTarget(ILocalTarget target)
    {
        // Uses equals, so a freshly built target equal to the current one counts as current.
        return target.equals(d_prevBestLocalTarget);
    }
                 
    /**
     * Plans a fresh path for any target other than the current one, or for the current one when a
     * re-plan is requested or the agent follows no path; otherwise it reuses the stored path and
     * the path follower's remaining known distance. An unreachable target gets infinite length.
     * setPathLength then makes the estimate exact for isLenEstExact.
     */
    private void evalLocalPath(KB kb, OccAgent agent, ILocalTarget localTarget,
            TargetEval eval, boolean updateCurrTargetPath, Map<ILocalTarget, LQuickPath> paths)
    {
        // Memoized per selection: the first stored result wins, including a null for an
        // unreachable target.
        if (paths.containsKey(localTarget))
            return;
        double len;
        LQuickPath path;
        boolean isCurrTarget = isCurrTarget(localTarget);
        if (!isCurrTarget || updateCurrTargetPath || agent.getPathFollow() == null) {
            path = getLocalPath(kb, agent, localTarget);
            len = (path != null ? path.getLocalLength() : Double.POSITIVE_INFINITY);
        } else {
            // current target without a path update: reuse the current path
            path = d_prevBestLocalTargetPath;
            len = agent.getPathFollow().getRemainingKnownDistance(agent);
        }
        
        paths.put(localTarget, path);
        eval.setPathLength(len);
    }
    
    private LQuickPath getLocalPath(KB kb, OccAgent agent, ILocalTarget localTarget)
    {
        // Precondition: the target has an entry in d_localTargetInfo, which holds for all targets
        // built in getPath.
        TargetInfo ti = d_localTargetInfo.get(localTarget);
        return localTarget.getLocalPath(kb, agent, getPathPlanningFilter(kb, agent), ti.target, ti.tailInfo);
    }
    
    /**
     * Keeps targets whose tail distance is strictly below tailLengthFilter, that pass targetFilter
     * and whose local path exists; planned paths are cached in reachableTargets, so retries with a
     * looser filter do not re-plan.
     */
    private List<ILocalTarget> getValidLocalTargets(
            Collection<ILocalTarget> potentialTargets, double tailLengthFilter, 
            Predicate<TargetInfo> targetFilter, KB kb, OccAgent agent,
            Map<ILocalTarget, LQuickPath> reachableTargets) {
        
        List<ILocalTarget> validTargets = new ArrayList<>();
        for (ILocalTarget target : potentialTargets) {
            TargetInfo bestEstimateForThisLocalDoor = d_localTargetInfo.get(target);
            double bestExitDist = bestEstimateForThisLocalDoor.tailInfo.dist;
            // The comparison is strict: with the infinite limit used by getPath, a target whose
            // tail distance is infinite is rejected because infinity is not greater than infinity.
            if (tailLengthFilter > bestExitDist && targetFilter.test(bestEstimateForThisLocalDoor)) {
                if (!reachableTargets.containsKey(target)) {
                    LQuickPath path = getLocalPath(kb, agent, target);
                    reachableTargets.put(target, path);
                }
                if (reachableTargets.get(target) == null)
                    continue; // skip unreachable target
                validTargets.add(target);
            }
        }
        
        return validTargets;
    }
    
    @Override
    public boolean needsNewPath(KB kb, OccAgent agent, double lastRepathTime)
    {
        // With no current target a path is always needed.
        if (d_prevBestLocalTarget == null)
            return true;
        
        if (d_globalTarget.getHasChangedRooms(kb, agent))
            invalidate(agent, true);
        
        double minRepathDT = kb.getParams().min_repath_dt;
        // Only right after the first evaluation since a reset is the interval scaled; for example
        // a min_repath_dt of 0.5 and a last evaluation at 10.0 give a next evaluation due at 10.5
        // within 1e-6.
        double evalDT = (d_numEvals == 1 ?
            agent.d_realTimeModifier * minRepathDT :
            minRepathDT);
        double tNextEval = d_tBestLocalTargetEvaluated + evalDT;
        double t = kb.getCurrentSimTime();

        return theUtil.ge(t, tNextEval, 1.0e-6);
    }
    
    @Override
    public void update(KB kb, OccAgent agent)
    {        
        // Only checks for a room change; all other work waits for getPath.
        if (d_globalTarget.getHasChangedRooms(kb, agent))
            invalidate(agent, true);
    }
    
    
    /**
     * Adds non-internal doors, the global target's own local targets, then the elevator's
     * transport edges for this room's elevator level; duplicates collapse by the targets' equals,
     * and the caller's LinkedHashSet keeps this order.
     */
    private void getTargetsInRoom(KB kb, OccAgent agent, ANode room, Set<ILocalTarget> targets)
    {
        // check for external doors
        for (WingedEdge door : room.getDoorEdges()) {
            if (door.isInternal())
                continue;
            
            targets.add(new LocalDoorTarget(door));
        }
        
        Collection<? extends ILocalTarget> ltargets = d_globalTarget.getLocalTargets(kb, agent, room);
        targets.addAll(ltargets);
        
        for(WingedEdge e : kb.getElevatorModel().getTransportEdges(room.getElevatorLevel())) {
            // The true flag marks these edges as transport targets, unlike the room's own doors
            // above.
            targets.add(new LocalDoorTarget(e, true));
        }
    }
    
    // returns null on failure
    @Override
    public IPath getPath(KB kb, OccAgent agent, boolean forceNewPath)
    {
        Occupant occ = agent.getOcc();
        double t = kb.getCurrentSimTime();
        // Counting and stamping happen before any early return, so needsNewPath schedules from
        // this call even when it fails.
        d_numEvals++;
        d_tBestLocalTargetEvaluated = t;
        
        // invalidate the door to exit distance map if the estimates have been updated
        checkCache(kb, agent);
        
        if (d_room == null)
            d_room = occ.curNode;
        else if (occ.curNode != d_room)
        {
            System.err.printf("[0x9823ba] Occupant, %s, trying to get locally quickest path in wrong room.  "
                + "Expected room %s, got room %s%nClearing backtrack prevention.%n", agent.getOcc().name, d_room, occ.curNode);
            // The occupant's real room wins; the caches built for the old room are then dropped.
            d_room = occ.curNode;
            
            invalidate(agent, true);
        }
        
        assert(d_room != null);
        // Still needed when assertions are disabled.
        if (d_room == null) {
            System.err.printf("[0x8b0xfe] Occupant %s has null room%n", occ.name);
            return null;
        }
        
        // collect the candidate targets if the target info or the valid target list needs recalculating
        Set<ILocalTarget> targets = Collections.<ILocalTarget>emptySet();
        if (d_localTargetInfo == null || d_validLocalTargets == null)
        {
            targets = new LinkedHashSet<>();
            getTargetsInRoom(kb, agent, d_room, targets);
        }
        
        if (d_localTargetInfo == null)
        {
            assert(d_globalTarget != null);
            // get distance estimates from the local targets to the global target
            d_localTargetInfo = getLocalTargetEstimates(
                    kb, agent, targets, d_globalTarget, occ.curNode, agent.isSelected() && !(AiUtil.getCurrentSeek(agent) instanceof AssistOccupantsGoal));
        }
            
        // Infinite limit: only targets with an infinite tail distance are removed by length.
        double maxLen = Double.POSITIVE_INFINITY;

        // among the local targets, get the ones that pass the backtrack filter and have a path
        if (d_validLocalTargets == null)
        {            
            Map<ILocalTarget, LQuickPath> validLocalTargetPaths = new HashMap<>();
            
            List<ILocalTarget> validLocalTargets = Collections.emptyList();

            // Each pass that finds no target loosens backtracking: clearBacktrack(false) empties
            // the visited rooms first and, on a later pass, the previous doors, after which
            // getFilter returns its accept-all filter and the loop ends even with no targets.
            while (true)
            {
                Predicate<TargetInfo> backtrackFilter = d_backtrack.getFilter(d_room);
                validLocalTargets = getValidLocalTargets(targets, maxLen, backtrackFilter, kb, agent, validLocalTargetPaths);
                
                // if there's no valid target, loosen the backtrack restriction
                if (validLocalTargets.isEmpty() && !Predicates.alwaysTrue(backtrackFilter))
                {
                    clearBacktrack(false);
                    continue;
                }
                
                break;
            }

            // store the remaining valid targets and invalidate paths if the valid targets have changed
            d_validLocalTargets = validLocalTargets;
            // Trimming makes every later iteration over d_localTargetInfo cover valid targets
            // only.
            d_localTargetInfo.keySet().retainAll(validLocalTargets);
            if (d_prevBestLocalTarget != null && !d_validLocalTargets.contains(d_prevBestLocalTarget))
            {
                // Keeps the new caches but drops the current target, since it can no longer be
                // chosen.
                invalidate(agent, false);
            }

            // for each valid target, get the list of local targets on the tail that are onward from that particular target
            // theses serve as short-cuts so that it isn't necessary to re-evaluate the tails per query
            for (Map.Entry<ILocalTarget, TargetInfo> entry : d_localTargetInfo.entrySet())
                entry.getValue().localTailTargets = getLocalTargetsOnTail(d_validLocalTargets, entry.getKey());
            
            // Every valid target has a non-null planned path here, so its evaluation starts with
            // an exact length.
            initEvals(d_validLocalTargets, validLocalTargetPaths, d_localTargetInfo);            
            d_prevDistTravelled = agent.getOcc().totalDistanceMeters;
        }
                
        // determine the best target and update the path given the current path's progress
        LQuickPath result = null;
        if (!d_validLocalTargets.isEmpty()) {
            // forceNewPath becomes the request to re-plan the current target's path.
            BestTarget bestDoorAndPath = getBestTarget(kb, agent, forceNewPath);
            if (bestDoorAndPath != null) {
                // new target, record when it was first chosen
                if (!isCurrTarget(bestDoorAndPath.target)) {
                    d_prevBestLocalTarget = bestDoorAndPath.target;
                    d_tBestLocalTargetFirstChosen = kb.getCurrentSimTime();
                }
                
                // move eval data into the target info cache
                for (Map.Entry<ILocalTarget, TargetInfo> entry : d_localTargetInfo.entrySet()) {
                    // Evaluations were copies made for this call; storing them back lets the next
                    // call start from them.
                    TargetEval eval = bestDoorAndPath.targetEvals.get(entry.getKey());
                    if (eval != null) {
                        entry.getValue().eval = eval;
                    }
                }
                
                result = bestDoorAndPath.path;
                d_prevBestLocalTargetPath = result;
            } else if (d_prevBestLocalTarget != null) {
                // there's no path, remove the previous best targets, this will
                // trigger a recalculation of the targets next time
                invalidate(agent, true);
            }            
        }

        IPath resultPath = null;
        Set<WingedEdge> pathDoors;
        if (result == null)
            pathDoors = Collections.<WingedEdge>emptySet();
        else
        {
            // Doors are collected by identity so the filter below accepts exactly the edge objects
            // found on the chosen path.
            resultPath = result.path;
            pathDoors = new IdentityHashSet<>();
            for (TriEdge te : result.edges) {
                if (te.edge.isDoor())
                    pathDoors.add(te.edge);
            }
        }
             
        // allow only (1) non-room edges and (2) doors that exist on the current local path
        d_transientEdgeFilter = getTransientEdgeFilter(d_room, pathDoors, agent.getOcc().obeyOnewayDoors);
        // New baseline so the next call shrinks path length estimates by only the distance walked
        // since now.
        d_prevDistTravelled = agent.getOcc().totalDistanceMeters; 
        
        if (agent.isSelected()) {
            kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_TARGETINFO", (Serializable) d_localTargetInfo);
        }
        
        return resultPath;
    }
        
    private double getLocalQueueTimeEstimate(KB kb, OccAgent agent, ILocalTarget target, double localDist)
    {
        // Only the current target reports when it was chosen; every other target passes positive
        // infinity.
        double tTargetChosen = (isCurrTarget(target) ? d_tBestLocalTargetFirstChosen : Double.POSITIVE_INFINITY);

        return target.getLocalQueueTimeEstimate(kb, agent, d_estimator, tTargetChosen, localDist, d_localTargetInfo.get(target).tailInfo);        
    }
    
    private double getLocalTravelTimeEstimate(KB kb, OccAgent agent, ILocalTarget target, double localDist)
    {
        // Travel time depends only on the local distance passed in.
        return target.getLocalTravelTimeEstimate(kb, agent, d_estimator, localDist);
    }
    
    private DoorDir getLocalDoorDirection(LocalDoorTarget target)
    {
        WingedEdge localDoor = target.door;
        Estimate.DoorToGoalValue val = d_localTargetInfo.get(target).tailInfo;
        // The direction recorded for this door in its own tail estimate; getLocalTargetsOnTail
        // matches tail doors by it.
        DoorDir dir = val.getDir(localDoor);
        assert(dir != null);
        return dir;
    }

    /**
     * Results are memoized per selection pass in localTimeEstKnownDistMap, and the same object is
     * later changed in place by getBestTarget when tail queue times are added, so a tail target
     * read after its own sum was added carries that sum.
     */
    private LocalTimeEstimateVal getLocalTimeEstimate(KB kb, OccAgent agent, ILocalTarget localTarget, TargetEval eval, Predicate<ILocalTarget> queueEvalFilter, Map<ILocalTarget, LocalTimeEstimateVal> localTimeEstKnownDistMap)
    {
        LocalTimeEstimateVal timeEst = localTimeEstKnownDistMap.get(localTarget);
        if (timeEst != null)
            return timeEst;
        
        double localDist = eval.pathLenEst;
        
        // No path gives infinite queue and travel times without asking the estimator.
        if (Double.isInfinite(localDist)) {
            timeEst = new LocalTimeEstimateVal(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
            localTimeEstKnownDistMap.put(localTarget, timeEst);
            return timeEst;
        }

        double queueTime;

        // Only targets passing the filter get a fresh queue estimate and a new evaluation
        // timestamp; the others reuse the last known value, which is 0.0 for a target never
        // estimated.
        if (queueEvalFilter.test(localTarget))
        {
            queueTime = getLocalQueueTimeEstimate(kb, agent, localTarget, localDist);
            eval.tLastEvaluated = kb.getCurrentSimTime();
            eval.queueTimeLastKnown = queueTime;
        } else
            queueTime = eval.queueTimeLastKnown;

        double travelTime = getLocalTravelTimeEstimate(kb, agent, localTarget, localDist);
        LocalTimeEstimateVal localTimeEst = new LocalTimeEstimateVal(queueTime, travelTime);
        localTimeEstKnownDistMap.put(localTarget, localTimeEst);

        return localTimeEst;
    }
    
    /**
     * Builds one cost record per target, adjusting times for the current target and for elevator
     * doors, then picks the winner by pairwise comparisons; when betterThanPrev is given and the
     * winner is not the current target, it also collects every target that beats the current
     * target.
     */
    private ILocalTarget getLowestCostTarget(KB kb, OccAgent agent, Collection<? extends ILocalTarget> targets, Map<ILocalTarget, TargetEval> targetEvals, Map<ILocalTarget, LocalTimeEstimateVal> localTimeEstKnownDistMap, List<ILocalTarget> betterThanPrev)
    {
        TargetCostComparer prevDoorCost = null;
        List<TargetCostComparer> targetCosts = new ArrayList<>();
        double distTravelledInRoom = agent.getOcc().totalDistanceMeters - d_distTravelledLastReset;
        for (ILocalTarget localTarget : targets)
        {        
            // Path length estimates come from targetEvals, so they may still be naive
            // straight-line distances on the first pass.
            double localDist = targetEvals.get(localTarget).pathLenEst;
            
            // treat targets within the agent's radius as reached
            if (localDist < agent.getGeometryRadius())
                localDist = 0.0;
                        
            // Every target already has an entry, since getBestTarget estimates all targets before
            // calling this.
            LocalTimeEstimateVal localTimeEst = localTimeEstKnownDistMap.get(localTarget);

            // subtract the stopping time from the current target's travel time
            if (isCurrTarget(localTarget)) {
                // A moving agent must stop to turn away, so the current target is credited with
                // the stopping time: travel 3.0 s and stop time 1.2 s give 1.8 s, while 0.5 s
                // gives 0.0.
                double stopTime = OccAgent.calcStopTime(agent.getVel().length(), agent.getMaxStopAccel(kb));
                localTimeEst = new LocalTimeEstimateVal(
                        localTimeEst.getLocalTimeEstimate().v1,
                        Math.max(0.0, localTimeEst.getLocalTimeEstimate().v2 - stopTime));
            }

            if (localTarget instanceof LocalDoorTarget && ((LocalDoorTarget)localTarget).door.isElevatorDoor())
            { 
                ANode adjNode = ((LocalDoorTarget)localTarget).door.getAdjNode(agent.getOcc().curNode);
                // When the elevator on the other side can be waited for, the base estimate becomes
                // no queue plus walking time from the estimator, and the original pair is kept
                // under TRANSPORT_DOOR for comparisons that ask for it.
                if (adjNode != null && adjNode.getElevatorLevel() != null && agent.getOcc().elevatorWaitTime.canWait())
                {
                    double travelToElevatorTime = d_estimator.getTravelTime(kb, agent, localDist);
                    localTimeEst = new LocalTimeEstimateVal(0.0, Math.max(0.0, travelToElevatorTime),
                            Collections.singletonMap(AdditionalTimeEstType.TRANSPORT_DOOR, new Pair<>(
                            localTimeEst.getLocalTimeEstimate().v1,
                            localTimeEst.getLocalTimeEstimate().v2
                    )));
                }
            }

            TargetInfo mem = d_localTargetInfo.get(localTarget);
            
            double tailDist = mem.tailInfo.dist;
            
            // Bit flags used only to break cost ties; for example a current target that is also a
            // global target gets 1 | 4 = 5.
            int priority = 0;
            int IS_PREV_BEST = 1;
            int IS_DIRECT = 2;
            int IS_TARGET = 4;
            
            if (isCurrTarget(localTarget)) {
                // stickier doors
                priority |= IS_PREV_BEST;
            }
            
            // A target with no local targets on its tail leads on without passing another door of
            // this room.
            if (d_localTargetInfo.get(localTarget).localTailTargets.isEmpty())
                priority |= IS_DIRECT;

            if (isGlobalTarget(localTarget))
                priority |= IS_TARGET;

            TargetCostComparer dc = new TargetCostComparer(kb, agent, localTarget, priority, distTravelledInRoom, localDist, tailDist, localTimeEst, mem);
            targetCosts.add(dc);
            
            if (prevDoorCost == null && localTarget.equals(d_prevBestLocalTarget))
                prevDoorCost = dc;
            
            if (KB.DEBUG_PATHS && agent.isSelected())
                System.out.printf("%s's location through %s:%n", agent.getOcc().name, (localTarget != null ? localTarget.toString() : null));
        }
        
        // Sorted by tail distance ascending; the sort is stable, so equal tails keep the order of
        // targets.
        Collections.sort(targetCosts, new Comparator<TargetCostComparer>() {
            @Override
            public int compare(TargetCostComparer o1, TargetCostComparer o2) {
                return Double.compare(o1.tailDist, o2.tailDist);
            }
        });
        
        if (agent.isSelected())
            kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_TARGETCOSTS", (Serializable) targetCosts);
        
        // Scanning starts from the longest tail and moves to shorter ones, replacing the best only
        // when a candidate compares strictly lower; the list is never empty because callers pass
        // at least two targets.
        TargetCostComparer bestTarget = targetCosts.get(targetCosts.size() - 1);
        
        for (int m = targetCosts.size() - 2; m >= 0; m--)
        {
            TargetCostComparer dc = targetCosts.get(m);
            
            if (dc.compareTo(kb, agent, d_prevBestLocalTarget, bestTarget) < 0)
            {
                bestTarget = dc;
            }
        }
        
        // collect the targets that are better than the previous best target
        if (betterThanPrev != null && d_prevBestLocalTarget != null && !bestTarget.target.equals(d_prevBestLocalTarget))
        {
            // The current target is one of the valid targets passed here, so its record was found
            // above.
            assert(prevDoorCost != null);
            for (TargetCostComparer dc : targetCosts)
            {
                if (dc != prevDoorCost && dc.compareTo(kb, agent, d_prevBestLocalTarget, prevDoorCost) < 0)
                    betterThanPrev.add(dc.target);
            }
            assert(!betterThanPrev.isEmpty());  // should be at the very least be the selected bestTarget
        }
        
        return bestTarget.target;
        
    }
    
    /**
     * Holds everything LocalDoorCosts needs for one target; comparisons need the knowledge base,
     * agent and current target, so this is not a Comparable.
     */
    public static class TargetCostComparer
    {
        public final ILocalTarget target;
        public final double distTravelled;
        public final LocalTimeEstimateVal localTimeEst;
        public final double localDist;
        public final double tailDist;
        public final int priority;
        public final TargetInfo targetInfo;
                
        public TargetCostComparer(KB kb, OccAgent agent, ILocalTarget target, int priority, double distTravelled, double localDist, double tailDist, LocalTimeEstimateVal localTimeEst, TargetInfo targetInfo)
        {
            this.target = target;
            this.distTravelled = distTravelled;
            this.tailDist = tailDist;
            this.priority = priority;
            this.localTimeEst = localTimeEst;
            this.localDist = localDist;
            this.targetInfo = targetInfo;
        }
        
        private static boolean equal(double v1, double v2, double minTol, double tolFrac)
        {            
            // Tolerance is the larger of the fixed minimum and a fraction of the larger value:
            // with minTol 0.6, tolFrac 0.05, 10.0 and 10.4 get tolerance 0.6 and count as equal.
            double tol = Math.max(minTol, Math.max(v1, v2) * tolFrac);
            return theUtil.eq(v1, v2, tol);
        }

        public int compareTo(KB kb, OccAgent agent, ILocalTarget currTarget, TargetCostComparer o)
        {
            // Tails differing by less than the agent's diameter, or by the configured fraction,
            // are not told apart.
            double minTailTol = agent.getGeometryRadius() * 2.0;
            double tailTolFrac = kb.getParams().local_tail_tol_frac;
            
            double tailDist1 = tailDist;
            double tailDist2 = o.tailDist;
            if (equal(tailDist1, tailDist2, minTailTol, tailTolFrac))
            {
                // tail distances within tolerance are treated as equal
                tailDist1 = tailDist2 = Math.min(tailDist1, tailDist2);
            }
            
            // Each side's estimate is looked up with the type derived from the other side's
            // target; a type without a stored pair falls back to the base pair.
            AdditionalTimeEstType type1 = LocalTimeEstimateVal.getTimeEstTypeFor(agent, o.target);
            AdditionalTimeEstType type2 = LocalTimeEstimateVal.getTimeEstTypeFor(agent, target);
            
            double queueTime1 = localTimeEst.getLocalTimeEstimate(type1).v1;
            double queueTime2 = o.localTimeEst.getLocalTimeEstimate(type2).v1;
            
            double cost1 = LocalDoorCosts.getCost(kb, agent, target.equals(currTarget), distTravelled, localDist, tailDist1, queueTime1, localTimeEst.getLocalTimeEstimate(type1).v2, targetInfo);
            double cost2 = LocalDoorCosts.getCost(kb, agent, o.target.equals(currTarget), o.distTravelled, o.localDist, tailDist2, queueTime2, o.localTimeEst.getLocalTimeEstimate(type2).v2, o.targetInfo);

            // if the cost is the same, prefer higher priority, then the shorter local distance
            if (theUtil.eq(cost1, cost2, 1.0e-6) || (Double.isInfinite(cost1) && Double.isInfinite(cost2)))
            {
                return (priority >= o.priority && (priority != o.priority || !(o.localDist < localDist)) ? -1 : 1);
            }
            
            // if not choosing this door, return 1 (dc2 wins), if choosing this door, return -1 (dc1 wins)
            return (cost2 < cost1 ? 1 : -1);

        }
        
        @Override
        public String toString()
        {
            // The target's text is used as the label in the debug property holding the cost list.
            return target.toString();
        }
    }
    
    /**
     * A null path leaves the collection unchanged; the same collection is returned for chaining.
     */
    protected static <CollT extends Collection<WingedEdge>> CollT getDoorsOnPath(LQuickPath p, CollT coll)
    {
        if (p == null)
            return coll;
        for (TriEdge te : p.edges) 
        {
            if (te.edge.isDoor())
                coll.add(te.edge);
        }
        return coll;        
    }
    
    private double getNextQueueEvalTime(KB kb, OccAgent agent, ILocalTarget localDoor, Vector3d prevBestDoorDir, double tLastEvaluated)
    {
        // The current target, and every target when there is no current one, is due for a queue
        // update at once.
        if (prevBestDoorDir == null || localDoor.equals(d_prevBestLocalTarget))
            return kb.getCurrentSimTime();
        
        Vector3d naiveTargetVec = localDoor.getNaiveDistanceVec(kb, agent, d_room);
        Util.safeNormalize(naiveTargetVec, 1.0e-9);
        // A target within 90 degrees of the current target's direction is also due at once.
        if (prevBestDoorDir.dot(naiveTargetVec) >= 0.0)
            return kb.getCurrentSimTime();
            
        // divergent targets are re-evaluated less often, depending on speed
        double minRepathDT = kb.getParams().min_repath_dt;
        double maxRepathDT = kb.getParams().max_repath_dt;
        double avgTime = kb.getParams().local_speed_avg_time;
        double speed = agent.getAverageSpeedAlongPath(kb, avgTime);
        double speedFrac = speed / agent.getOcc().maxVel;
                    
        // zero speed = min repath, full speed = max repath
        double evalDT = theUtil.lerp(minRepathDT, maxRepathDT, speedFrac);
        return (tLastEvaluated + evalDT);
            
    }
    
    private Vector3d getNaiveDir(KB kb, OccAgent agent, ILocalTarget target)
    {
        // Normalized straight-line direction from the agent to the target within the current room.
        Vector3d vec = target.getNaiveDistanceVec(kb, agent, d_room);
        Util.safeNormalize(vec, 1.0e-9);
        return vec;
    }
    
    /**
     * Evaluations are copied from the cache so this call's changes reach the cache only if getPath
     * stores them back after a successful choice.
     */
    private List<ILocalTarget> getInitialTestTargets(KB kb, OccAgent agent, boolean updateCurrDoorPath, double distTravelled, Map<ILocalTarget, TargetEval> targetEvals, Map<ILocalTarget, LQuickPath> paths)
    {
        for (ILocalTarget target : d_validLocalTargets)
        {
            TargetInfo ti = d_localTargetInfo.get(target);
            TargetEval eval = new TargetEval(ti.eval);
            
            targetEvals.put(target, eval);
                        
            Vector3d naiveTargetVec = target.getNaiveDistanceVec(kb, agent, d_room);
            // The value returned by safeNormalize is used as the straight-line distance, a lower
            // bound for the path length.
            double naiveTargetDist = Util.safeNormalize(naiveTargetVec, 1.0e-9);
            eval.updatePathLenEst(naiveTargetDist, distTravelled);
        }
        
        // Naive estimates only; exact paths are planned here just for the current target.
        return getTestTargets(kb, agent, d_validLocalTargets, updateCurrDoorPath, false, targetEvals, paths);
    }
    
    /**
     * Walks the given targets and, breadth first, the local targets on their tails; the closed set
     * is seeded with the starting list so each target is visited once, and targets without a path
     * are dropped without expanding their tails.
     */
    private List<ILocalTarget> getTestTargets(KB kb, OccAgent agent, Collection<? extends ILocalTarget> targets, boolean updateCurrDoorPath, boolean precisePathLens, Map<ILocalTarget, TargetEval> targetEvals, Map<ILocalTarget, LQuickPath> paths)
    {
        Deque<ILocalTarget> targetStack = new ArrayDeque<>(targets);
        Set<ILocalTarget> closedTargets = new HashSet<>(targetStack);
        List<ILocalTarget> testTargets = new ArrayList<>();
        
        while (!targetStack.isEmpty())
        {
            ILocalTarget target = targetStack.removeFirst();
            TargetEval eval = targetEvals.get(target);

            // get an exact path length for the current target, or when precise lengths are requested
            if (target.equals(d_prevBestLocalTarget) || (precisePathLens && !eval.isLenEstExact()))
            {
                // evalLocalPath memoizes per selection, so a target reached through several tails
                // is planned once.
                evalLocalPath(kb, agent, target, eval, updateCurrDoorPath, paths);
            }

            // An uninitialized NaN estimate counts as having a path; only an infinite one is
            // excluded.
            if (eval.hasPath())
            {
                testTargets.add(target);
                
                TargetInfo ti = d_localTargetInfo.get(target);
                
                // add tails
                for (ILocalTarget tailTarget : ti.localTailTargets)
                {
                    if (closedTargets.add(tailTarget))
                        targetStack.addLast(tailTarget);                            
                }
            }
        }
        
        return testTargets;
    }
    
    /**
     * A two-pass selection: a cheap pass on estimated lengths with queue updates only for targets
     * due, then, if the choice moves away from the current target, a precise pass over the
     * challengers and the current target with every queue time refreshed.
     */
    private BestTarget getBestTarget(KB kb, OccAgent agent, boolean updateCurrTargetPath)
    {
        double distTravelled = agent.getOcc().totalDistanceMeters - d_prevDistTravelled;
        // Movement of more than one millimetre since the last call forces a re-plan of the current
        // target's path.
        boolean newLoc = (distTravelled > 0.001);        
        updateCurrTargetPath |= newLoc;
        
        Map<ILocalTarget, LQuickPath> paths = new HashMap<>();
        Map<ILocalTarget, TargetEval> targetEvals = new HashMap<>();
        
        // get evals for all the targets; path lengths start from the naive straight-line distance
        List<ILocalTarget> testTargets = getInitialTestTargets(kb, agent, updateCurrTargetPath, distTravelled, targetEvals, paths);
        
        // When the current target's fresh path is null no choice is made, which leads getPath to
        // invalidate everything.
        if (!testTargets.isEmpty() && (d_prevBestLocalTarget == null || paths.get(d_prevBestLocalTarget) != null))
        {
            Vector3d prevBestDoorDir = (d_prevBestLocalTarget != null ? getNaiveDir(kb, agent, d_prevBestLocalTarget) : null);

            Set<ILocalTarget> queueUpdateTargets = new IdentityHashSet<>();
            for (ILocalTarget localTarget : testTargets)
            {
                // update queue times for targets that are due for re-evaluation
                double tNextEval = getNextQueueEvalTime(kb, agent, localTarget, prevBestDoorDir, targetEvals.get(localTarget).tLastEvaluated);
                if (theUtil.ge(kb.getCurrentSimTime(), tNextEval, 1.0e-6))
                    queueUpdateTargets.add(localTarget);                
            }

            Predicate<ILocalTarget> queueUpdateFilter = Filters.accept(queueUpdateTargets);

            List<ILocalTarget> betterThanPrev = new ArrayList<>();
            // The first pass covers all targets, so the estimator may update its memory from it.
            ILocalTarget best = getBestTarget(kb, agent, testTargets, true, targetEvals, queueUpdateFilter, betterThanPrev);

            // if the best target changed, re-test the better targets with precise path lengths
            if (d_prevBestLocalTarget != null && (best == null || !isCurrTarget(best)))
            {
                assert(!betterThanPrev.isEmpty()); // betterThanPrev should include best!!

                // Adding the current target ensures the precise pass compares the challengers
                // against it.
                betterThanPrev.add(d_prevBestLocalTarget);
                testTargets = getTestTargets(kb, agent, betterThanPrev, updateCurrTargetPath, true, targetEvals, paths);
                
                assert(!testTargets.isEmpty());

                // test them again, updating all queue times
                queueUpdateFilter = Predicates.alwaysTrue();
                // Passing false and null here keeps the estimator from updating twice and skips
                // collecting challengers.
                best = getBestTarget(kb, agent, testTargets, false, targetEvals, queueUpdateFilter, null);              
            }
            
            // return null if no door was chosen
            if (best == null)
                return null;

            // Makes sure the winner has a real path; memoization avoids planning again when this
            // pass already did.
            evalLocalPath(kb, agent, best, targetEvals.get(best), updateCurrTargetPath, paths);
            assert(paths.containsKey(best));
            LQuickPath path = paths.get(best);
            if (path == null)
                return null;
            
            // successfully got a best target, create and return it
            if (agent.isSelected())
            {
                kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_BEST", (Serializable) best);
                kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_TARGETEVALS", (Serializable) targetEvals);
            }
            return new BestTarget(best, path, targetEvals);
        } else
            return null;
    }
 
    private ILocalTarget getBestTarget(KB kb, OccAgent agent, Collection<? extends ILocalTarget> targets, boolean isAllTargets, Map<ILocalTarget, TargetEval> targetEvals, Predicate<ILocalTarget> queueEvalFilter, List<ILocalTarget> betterThanPrev)
    {
        assert(!targets.isEmpty());
        // A single target wins without any time estimates.
        if (targets.size() == 1) {
            return targets.iterator().next();
        }
        
        // do the queue time estimates for all targets, counting the ones without flow
        int noFlowCount = 0;
        
        Map<ILocalTarget, LocalTimeEstimateVal> localTimeEstMap = new HashMap<>();
        
        for (ILocalTarget target : targets)
        {
            LocalTimeEstimateVal est = getLocalTimeEstimate(kb, agent, target, targetEvals.get(target), queueEvalFilter, localTimeEstMap);

            // An infinite queue time marks a target with no flow.
            if (Double.isInfinite(est.getLocalTimeEstimate().v1))
                noFlowCount++;
        }
        
        if (isAllTargets) {

            // if this estimator has recorded no flow for all doors, clear its memory
            if (noFlowCount == targets.size())
            {
                // Memory reporting no flow everywhere is dropped before the estimator updates.
                d_estimator.clearAllMemory();
            }
            
            d_estimator.updateEstimates(kb, targets);
        }
        
        // add tail queue times
        for (ILocalTarget target : targets) {
            TargetInfo ti = d_localTargetInfo.get(target);
            if (ti.localTailTargets.isEmpty())
                continue;

            LocalTimeEstimateVal tLocal = localTimeEstMap.get(target);

            for (ILocalTarget tailTarget : ti.localTailTargets) {
                LocalTimeEstimateVal tTailTarget = getLocalTimeEstimate(kb, agent, tailTarget, targetEvals.get(tailTarget), queueEvalFilter, localTimeEstMap);

                // Tail queue times add into the target's own queue time: a target with 2 s queue
                // and tail targets at 3 s and 1 s ends with 6 s.
                tLocal.setQueueTime(tLocal.getLocalTimeEstimate().v1 + tTailTarget.getLocalTimeEstimate().v1);
            }
        }

        
        ILocalTarget bestTarget = getLowestCostTarget(kb, agent, targets, targetEvals, localTimeEstMap, betterThanPrev);
                    
        if (KB.DEBUG_PATHS && agent.isSelected())
            System.out.printf("**** Selected Door: %s ****%n", bestTarget.toString());
        
        return bestTarget;
    }
    
        
    /**
     * Pairs a door target with its pending tail estimate so results can be matched after waiting.
     */
    private static class LTargetFuture {
        public final LocalDoorTarget ltarget;
        public final Future<Estimate.DoorToGoalValue> future;
        
        public LTargetFuture(LocalDoorTarget ltarget, Future<Estimate.DoorToGoalValue> future) {
            this.ltarget = ltarget;
            this.future = future;
        }
    }
    
    /**
     * Builds target information in two phases: every tail estimate request is issued first, then
     * each result is awaited in order; targets that are themselves goals get a zero tail without a
     * request.
     */
    private Map<ILocalTarget, TargetInfo> getLocalTargetEstimates(KB kb, OccAgent agent, Collection<ILocalTarget> localTargets, IGlobalTarget globalTarget, ANode currentNode, boolean printOutput)
    {
        Map<ILocalTarget, TargetInfo> doorToGoalDist = new LinkedHashMap<>();

        // get distance estimates from the local targets to the global target
        List<LTargetFuture> dtdBatches = new ArrayList<>(localTargets.size());
        for (ILocalTarget localTarget : localTargets)
        {
            // targets that are themselves the goal get a zero-length tail
            if (d_globalTarget.isLocalTarget(localTarget))
            {
                Estimate.DoorToGoalValue bestVal;
                if (localTarget instanceof LocalDoorTarget) {
                    LocalDoorTarget ldt = (LocalDoorTarget)localTarget;
                    bestVal = Estimate.DoorToGoalValue.zeroPath(ldt.door, new PathGen.EdgeGoal(ldt.door), currentNode);
                } else {
                    // A goal target that is not a door gets a zero-distance value whose doors and
                    // path are all null and that uses no doors.
                    bestVal = new Estimate.DoorToGoalValue(null, null, 0.0, 0.0, null, null, null, Collections.emptyList());
                }
                
                TargetInfo dm = new TargetInfo(localTarget, d_globalTarget, bestVal, bestVal.getDir(bestVal.door1), kb.getCurrentSimTime());

                doorToGoalDist.put(localTarget, dm);
                continue;
            }
            
            // Every target that is not a goal must be a door target to request a tail estimate.
            assert(localTarget instanceof LocalDoorTarget);
            LocalDoorTarget doorTarget = (LocalDoorTarget)localTarget;
            Future<Estimate.DoorToGoalValue> future = d_globalTarget.getDistFromLocalTarget(kb, agent, doorTarget, currentNode);
            dtdBatches.add(new LTargetFuture(doorTarget, future));
        }
        
        for (LTargetFuture ltfuture : dtdBatches)
        {
            LocalDoorTarget localTarget = ltfuture.ltarget;
            Estimate.DoorToGoalValue exitVal;
            try {
                exitVal = ltfuture.future.get();
            } catch (Throwable t) {                
                // Any failure of an estimate aborts the whole rebuild.
                throw new RuntimeException(t);
            }    
            DoorDir outDir = localTarget.door.getDir(currentNode).opposite();
            // The natural direction is the outward one when the tail's natural distance equals its
            // distance exactly, and reversed otherwise.
            DoorDir naturalDir = (exitVal.naturalDist == exitVal.dist ? outDir : outDir.opposite());
            TargetInfo dm = new TargetInfo(localTarget, d_globalTarget, exitVal, naturalDir, kb.getCurrentSimTime());
            doorToGoalDist.put(localTarget, dm);
        }
        
        if (printOutput) {
            PrintStream out = kb.getParams().out;
            out.println("Door to Goal Distance Map for Selected Agent:");
            // The stream passed in is unused; output goes to the same parameters stream.
            printDoorToGoalDist(doorToGoalDist, kb.getParams().out);
        }
        
        return doorToGoalDist;
    }

    private void printDoorToGoalDist(Map<ILocalTarget, TargetInfo> doorToGoalDist, PrintStream out)
    {
        // One line per target with its tail distance to two decimals, then a blank line.
        for (ILocalTarget e : doorToGoalDist.keySet())
        {
            TargetInfo val = doorToGoalDist.get(e);
            String v1Name = e.toString();
            String v2Name = val.target.toString();                
            out.printf("localTarget=%s; globalTarget=%s; dist=%.2f%n", v1Name, v2Name, val.tailInfo.dist);
        }
        out.printf("%n");
    }
    
    // get the local doors that appear on the tail of the current local target
    private Collection<ILocalTarget> getLocalTargetsOnTail(Collection<ILocalTarget> validLocalTargets, ILocalTarget localDoor)
    {
        ArrayList<ILocalTarget> additionalTargets = new ArrayList<>();
        // Additional target is one whose door is in the tail info for the current local door        
        Set<Pair<WingedEdge, DoorDir>> usedDoors = d_localTargetInfo.get(localDoor).tailInfo.usedDoors;        
        
        for (ILocalTarget target : validLocalTargets)
        {
            // Only door targets can appear on a tail; the target itself is excluded.
            if (! (target instanceof LocalDoorTarget) || target.equals(localDoor))
                continue;
            LocalDoorTarget doorTarget = (LocalDoorTarget)target;
            DoorDir dir = getLocalDoorDirection(doorTarget);
            if(usedDoors.contains(new Pair<>(doorTarget.door, dir)))                 
                additionalTargets.add(target);
        }
        
        if (additionalTargets.isEmpty())
            return Collections.emptyList();
        additionalTargets.trimToSize();
        
        return additionalTargets;
    }
    
    private void initEvals(Collection<ILocalTarget> validLocalTargets, Map<ILocalTarget, LQuickPath> paths, Map<ILocalTarget, TargetInfo> infos)
    {
        for (ILocalTarget target : validLocalTargets)
        {
            // Precondition: every valid target has both target information and a non-null planned
            // path.
            TargetInfo ti = infos.get(target);
            
            LQuickPath path = paths.get(target);
            assert(path != null);
            
            ti.eval.setPathLength(path.getLocalLength());
        }
    }
    
    private boolean isGlobalTarget(ILocalTarget ltarget)
    {
        return d_globalTarget.isLocalTarget(ltarget);
    }
    
    public void clearBacktrack(boolean clearAll)
    {
        // With clearAll false, visited rooms are cleared when present and otherwise the previous
        // doors are; with true both end up empty.
        if (d_backtrack != null)
            d_backtrack.clearNextBacktrack(clearAll);
    }
    
    /**
     * A planned path together with the triangle edges it crosses, which are scanned for doors.
     */
    protected static class LQuickPath implements Serializable {
        private static final long serialVersionUID = 1L;
        
        public final IPath path;
        public final List<TriEdge> edges;
        
        public LQuickPath(IPath path, List<TriEdge> edges) {
            this.path = path;
            this.edges = edges;
        }
        
        public double getLocalLength()
        {
            // A partial path counts only its local distance; a complete path counts its full
            // length.
            if (path instanceof PartialPath)
                return ((PartialPath)path).getLocalDist();
            else
                return path.length(true);
        }
    }
    
    /**
     * Result of a successful selection, including the evaluation copies that getPath stores back
     * into the cache.
     */
    private static class BestTarget
    {
        public final ILocalTarget target;
        public final LQuickPath path;
        public final Map<ILocalTarget, TargetEval> targetEvals;
        
        public BestTarget(ILocalTarget target, LQuickPath path, Map<ILocalTarget, TargetEval> targetEvals)
        {
            this.target = target;
            this.path = path;
            this.targetEvals = targetEvals;
        }
    }
    
    // from the occupant to the global target through local target
    public static class TargetInfo implements Serializable
    {
        private static final long serialVersionUID = 1L;
        public final ILocalTarget ltarget;
        public final IGlobalTarget target;
        /**
         * Estimate from this target to the global target, including the doors it uses and its path
         * points.
         */
        public final Estimate.DoorToGoalValue tailInfo;        
        
        /**
         * Direction in which the tail naturally crosses this target's door; backtracking compares
         * door crossings against it.
         */
        public final DoorDir naturalDir;
        
        /**
         * Persistent evaluation memory; starts with NaN lengths until initEvals or a selection
         * fills it.
         */
        public TargetEval eval;
        
        /**
         * Valid door targets that lie on this target's tail, set by getPath after trimming.
         */
        public Collection<ILocalTarget> localTailTargets;

        
        public TargetInfo(ILocalTarget ltarget, IGlobalTarget target, Estimate.DoorToGoalValue targetDist, DoorDir naturalDir, double currTime)
        {
            this.ltarget = ltarget;
            this.target = target;
            this.tailInfo = targetDist;
            this.naturalDir = naturalDir;
            this.eval = new TargetEval(0.);
            localTailTargets = Collections.emptyList();
        }
        
        /**
         * Cached on first call; later changes to the elevator model or occupant do not affect it.
         */
        private Double tailTime;
        /**
         * Sums travel time over runs of points with the same speed modifier plus elevator
         * transport times; for four points with no modifier, segments of 1, 2 and 3 metres and
         * maxVel 1.5, the run is flushed at the last segment as 6 / 1.5 = 4 s.
         */
        public double getTailTime(ElevatorModel elevatorModel, Occupant occ)
        {
            if (tailTime == null)
            {
                if (tailInfo.path == null || tailInfo.path.length == 0)
                {
                    tailTime = 0.;
                } else
                {
                    // sum travel time over runs of equal speed modifier, plus transport times
                    double curDist = 0;
                    double totalTime = 0;

                    SpeedModifier curSpeedModifier = tailInfo.path[0].tri.getSpeedModifier();
                    for (int i = 0; i < tailInfo.path.length - 1; i++)
                    {
                        TriPoint tp1 = tailInfo.path[i];
                        TriPoint tp2 = tailInfo.path[i + 1];

                        // A segment starting in a transport node adds the level's transport time
                        // and none of its own length.
                        if (tp1.tri.node.isTransportNode())
                        {
                            totalTime += elevatorModel.getTransportTime(tp1.tri.node.getElevatorLevel());
                        } else if(!theUtil.equal(tp2.tri.getSpeedModifier(), curSpeedModifier) 
                                  || tp2.tri.node.isTransportNode()
                                  || i == tailInfo.path.length - 2)
                        {                            
                              curDist += tp1.p.distance(tp2.p);   
                              // Without a speed modifier the occupant's maximum speed is used.
                              double speed = (curSpeedModifier != null ? curSpeedModifier.getAbsoluteSpeed(occ.maxVel, occ.walkOnMovingTerrain) : occ.maxVel);
                              totalTime += curDist / speed;    
                              curSpeedModifier = tp2.tri.getSpeedModifier();
                              curDist = 0;
                        } else curDist += tp1.p.distance(tp2.p);
                    }
                    
                    tailTime = totalTime;
                } 
            }
            
            return tailTime;
        }
    }
    
    /**
     * Per-target memory across selections: when queue time was last estimated and its value, the
     * last exact path length, and the current estimate; NaN lengths mean uninitialized and an
     * infinite estimate means no path.
     */
    public static class TargetEval implements Serializable
    {
        private static final long serialVersionUID = 1L;
        
        public double tFlowrateReset;
        public double tLastEvaluated;
        public double queueTimeLastKnown;
        public double pathLenLastKnown; // the last known path length to the target
        public double pathLenEst;  // an estimate of the path length        
        
        public TargetEval(TargetEval eval)
        {
            this(eval.tFlowrateReset, eval.tLastEvaluated, eval.pathLenLastKnown, eval.pathLenEst);
            this.queueTimeLastKnown = eval.queueTimeLastKnown;
        }
        
        /**
         * A new evaluation has no lengths and has never been evaluated, so its first queue update
         * is always due by time.
         */
        public TargetEval(double tFlowrateReset)
        {
            this(tFlowrateReset, Double.NEGATIVE_INFINITY, Double.NaN, Double.NaN);
        }
        
        public TargetEval(double tFlowrateReset, double tLastEvaluated, double pathLenLastKnown, double pathLenEst)
        {
            this.tFlowrateReset = tFlowrateReset;
            this.tLastEvaluated = tLastEvaluated;
            this.pathLenLastKnown = pathLenLastKnown;
            this.pathLenEst = pathLenEst;
        }
        
        public boolean isInitialized()
        {
            return !Double.isNaN(pathLenEst);
        }
        
        public void setPathLength(double len)
        {
            this.pathLenLastKnown = len;
            this.pathLenEst = len;
        }
        
        public boolean hasPath()
        {
            return !Double.isInfinite(pathLenEst);
        }

        public boolean isLenEstExact()
        {
            // Exact when the estimate is within one millimetre of the last planned length.
            return (isInitialized() && theUtil.eq(pathLenEst, pathLenLastKnown, 1.0e-3));
        }
        
        public void updatePathLenEst(double minDist, double distTravelled)
        {
            if (!isInitialized())
                pathLenEst = minDist;
            else if(hasPath())
                pathLenEst = Math.max(minDist, pathLenEst - distTravelled);
        }
    }
    
    // handles backtracking
    private static class Backtrack implements Serializable {
        static final long serialVersionUID = 1L;
        /**
         * Rooms left through planned moves; the room being entered is always removed.
         */
        private final Set<ANode> d_previousVisitedRooms;
        /**
         * Doors crossed as planned; crossing a door off plan removes it.
         */
        private final Set<WingedEdge> d_previousDoors;
        
        /**
         * Whether the last planned room entry crossed the door in its natural direction; reset to
         * UNKNOWN on every update.
         */
        private EnterDir d_enterDir;
        private static enum EnterDir {
            UNKNOWN,
            NATURAL,
            UNNATURAL
        }
        
        public Backtrack()
        {
            d_previousVisitedRooms = new IdentityHashSet<>();
            d_previousDoors = new IdentityHashSet<>();     
            d_enterDir = EnterDir.UNKNOWN;
        }
        
        /**
         * Called before lq.d_room changes; the finally block always removes the room being entered
         * from the visited set.
         */
        public void update(LocallyQuickest lq, DoorQueue crossedQueue, ANode destNode)
        {
            d_enterDir = EnterDir.UNKNOWN;
            
            try {
                // previous room isn't known, so don't change backtrack caches
                if (lq.d_room == null)
                    return;
                
                // Without a current target or its information, the room is recorded as visited and
                // nothing else is checked.
                if (lq.d_prevBestLocalTarget == null || lq.d_localTargetInfo == null) {
                    d_previousVisitedRooms.add(lq.d_room);
                    return;
                }
                
                // target isn't among the known targets; don't trust distances to any doors
                if (!lq.d_localTargetInfo.containsKey(lq.d_prevBestLocalTarget))
                    return;
                
                boolean enteredPlannedRoom = (lq.d_prevBestLocalTarget instanceof LocalDoorTarget
                        && ((LocalDoorTarget)lq.d_prevBestLocalTarget).door.getAdjNode(lq.d_room) == destNode);
                
                if (enteredPlannedRoom) {
                    d_previousVisitedRooms.add(lq.d_room);
                    
                    // determine whether the crossed door was entered in its natural direction
                    if (!crossedQueue.getNode().getDoorEdges().isEmpty()) {
                        // Only the first door edge of the crossed queue's node is examined.
                        WingedEdge doorEdge = crossedQueue.getNode().getDoorEdges().get(0);
                        LocalDoorTarget dt = new LocalDoorTarget(doorEdge);

                        TargetInfo ti = lq.d_localTargetInfo.get(dt);
                        if (ti != null) {
                            DoorDir crossDir = doorEdge.getDir(destNode);
                            DoorDir naturalDir = ti.naturalDir;

                            if (crossDir == naturalDir)
                                d_enterDir = EnterDir.NATURAL;
                            else
                                d_enterDir = EnterDir.UNNATURAL;                        
                        }
                    }                    
                }         
                    
                // Compares the planned door's node with the crossed queue's node to tell whether
                // the planned door was used.
                boolean passedThroughPlannedDoor = (lq.d_prevBestLocalTarget instanceof LocalDoorTarget
                        && ((LocalDoorTarget)lq.d_prevBestLocalTarget).door.data.node == crossedQueue.getNode());
                
                if (passedThroughPlannedDoor)
                {
                    if (! crossedQueue.getNode().getDoorEdges().isEmpty())
                    {
                        WingedEdge doorEdge = crossedQueue.getNode().getDoorEdges().get(0);
                        d_previousDoors.add(doorEdge);
                    }
                }
                else
                {
                    if (!crossedQueue.getNode().getDoorEdges().isEmpty())
                    {
                        WingedEdge doorEdge = crossedQueue.getNode().getDoorEdges().get(0);
                        d_previousDoors.remove(doorEdge);
                    }
                    
                    if (KB.DEBUG_PATHS || KB.DEBUG_STEERING)
                        System.err.printf("Occupant accidently enters %s, not updating backtrack prevent.%n", destNode);
                }
            } finally {
                d_previousVisitedRooms.remove(destNode);
            }
        }
        
        public void clearNextBacktrack(boolean clearAll)
        {
            // Visited rooms are cleared first; previous doors stay unless clearAll is set or no
            // rooms were recorded.
            if (!d_previousVisitedRooms.isEmpty()) {
                d_previousVisitedRooms.clear();
                
                // unless clearing all, only clear the visited rooms
                if (!clearAll)
                    return;
            }
            
            if (!d_previousDoors.isEmpty())
                d_previousDoors.clear();
        }
        
        /**
         * With nothing recorded the accept-all filter is returned, which ends getPath's loosening
         * loop.
         */
        public Predicate<TargetInfo> getFilter(ANode currNode)
        {
            if (d_previousVisitedRooms.isEmpty() && d_previousDoors.isEmpty())
                return Filters.acceptAll();
            return new Predicate<TargetInfo>() {
                @Override
                public boolean test(TargetInfo o) {
                    // Tails using a previously crossed door are rejected first, before the
                    // natural-direction exemption below.
                    if (!d_previousDoors.isEmpty())
                    {
                        if (o.ltarget instanceof LocalDoorTarget)
                        {
                            for (Pair<WingedEdge, DoorDir> usedDoor : o.tailInfo.usedDoors)
                            {
                                if (d_previousDoors.contains(usedDoor.v1))
                                    return false;
                            }
                        }
                    }
                    
                    if (d_enterDir == EnterDir.NATURAL && o.ltarget instanceof LocalDoorTarget)
                    {
                        LocalDoorTarget doorTarget = (LocalDoorTarget)o.ltarget;
                        DoorDir outDir = doorTarget.door.getDir(currNode).opposite();
                        // After a natural entry, a door target leaving in its natural direction is
                        // accepted without the visited-room check.
                        if (o.naturalDir == outDir) 
                        {
                            return true;
                        }
                    }
                    
                    if (d_previousVisitedRooms.isEmpty())
                        return true;

                    // Otherwise a tail using any door that touches a visited room is rejected.
                    for (Pair<WingedEdge, DoorDir> usedDoor : o.tailInfo.usedDoors)
                    {
                        ANode n1 = usedDoor.v1.getNode1();
                        ANode n2 = usedDoor.v1.getNode2();
                        
                        if (d_previousVisitedRooms.contains(n1) || d_previousVisitedRooms.contains(n2))
                            return false;
                    }
                    return true;
                }
                
            };
        }
    }

    @Override
    public void setRoom(ANode room, OccAgent agent)
    {
        // Setting the same room keeps all caches; a new room drops them.
        if (room != d_room)
        {
            d_room = room;
            invalidate(agent, true);
        }
    }
    
    /**
     * Queue and travel time pair for one target, with optional alternative pairs by type;
     * getBestTarget changes the queue time in place while adding tail queue times.
     */
    public static class LocalTimeEstimateVal
    {
        private Pair<Double, Double> timeEstimate;  // queue time, travel time
        private final Map<AdditionalTimeEstType, Pair<Double, Double>> additionalTimeEst;
        
        public LocalTimeEstimateVal(double queueTime, double travelTime)
        {
            this(queueTime, travelTime, null);
        }
        
        public void setTravelTime(double travelTime)
        {
            // Setters replace the pair object, so pairs returned earlier keep their old values.
            timeEstimate = new Pair<>(timeEstimate.v1, travelTime);
        }
        
        public void setQueueTime(double queueTime)
        {
            timeEstimate = new Pair<>(queueTime, timeEstimate.v2);
        }
        
        public LocalTimeEstimateVal(double queueTime, double travelTime,  Map<AdditionalTimeEstType, Pair<Double, Double>> additionalTimeEst)
        {
            this.timeEstimate = new Pair<>(queueTime, travelTime);
            this.additionalTimeEst = additionalTimeEst;
        }
        
        // returns queueTime/travelTime pair
        public Pair<Double, Double> getLocalTimeEstimate()
        {
            return getLocalTimeEstimate(AdditionalTimeEstType.NONE);
        }
        
        public Pair<Double, Double> getLocalTimeEstimate(AdditionalTimeEstType type)
        {
            // Falls back to the base pair for NONE, when no alternatives exist, or when the type
            // has no entry.
            if (type != AdditionalTimeEstType.NONE && additionalTimeEst != null && additionalTimeEst.containsKey(type))
                return additionalTimeEst.get(type);
            else
                return timeEstimate;
        }
        
        public double getTotalTimeEst(AdditionalTimeEstType type)
        {
            Pair<Double, Double> p = getLocalTimeEstimate(type);
            // Queue plus travel time; for example 2.5 s and 4.0 s give 6.5 s.
            return p.v1 + p.v2;
        }
        
        private static AdditionalTimeEstType getTimeEstTypeFor(OccAgent agent, ILocalTarget target)
        {
            // A transport door counts as TRANSPORT_DOOR only while the occupant is not already
            // inside a transport node.
            if (target instanceof LocalDoorTarget && ((LocalDoorTarget)target).door.isTransportDoor() && !agent.getOcc().curNode.isTransportNode())
                return AdditionalTimeEstType.TRANSPORT_DOOR;
            else
                return AdditionalTimeEstType.NONE;
        }
    }
    
    /**
     * Keys for the alternative pairs; NONE always means the base pair.
     */
    public enum AdditionalTimeEstType {
        NONE,
        TRANSPORT_DOOR
    }
}
