package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.OccPriority;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class DoorQueue implements Serializable {
    
    static final long serialVersionUID = 1L;
    
    private Param d_params;

    //door properties
    private double d_effWidth; //width available to occs (i.e. not including chambers)
    private IDoorFlowrate d_flowrate;
    
    //door interface
    private ANode d_node;
    private ANode d_r1, d_r2; //room querying door's departing direction
    

    //The queue state
    private final NavigableSet<EnqueuedOcc> d_queue1, d_queue2;
    private final UsageHistory d_r1Usage, d_r2Usage;
    private int d_autonumCounter;
    private double d_tPrevRelease; //the time at which the last occ from this door started entering its target node
    private DoorDir d_prevDir;

    /** The wait time of occupants at this node after making it through the queue. */
    private final IDistributedVal<UnitDouble> d_waitTime;
    /** Maps each node to the agents who's waitTime at that node finishes at the exact time key in the map. */
    private Map<Pair<Double, ANode>, Set<OccAgent>> d_waitingAgents;
    
    private Map<OccAgent, List<OccAgent>> d_waitingAgentFormations;
    
     /**
      * Stores the agents that are waiting to be removed from the queue, mapped to their queue direction.
      */
    private HashMap<OccAgent, DoorDir> d_waitingForRemoval;

    /**
     * Creates a Door Queue that sits between two rooms.
     * @param r1 The room reached in the positive direction.
     * @param r2 The room reached in the negative direction.
     * @param flowrate The door's queue model. If unspecified, this value will be used: {@link KB#getDefaultFlowrate() }
     * @param effWidth The door's effective width.
     * @param waitTime The distribution of node wait times to use.
     */
    public DoorQueue(Param p, ANode n, ANode r1, ANode r2, IDoorFlowrate flowrate, double effWidth, IDistributedVal<UnitDouble> waitTime) {
        
        // Only null or fixed flowrates are accepted here.
        assert flowrate == null || flowrate instanceof IDoorFlowrate.Fixed; //variable flowrate is not currently supported
        d_params = p;

        d_flowrate = flowrate; //we store null to represent queue using the default flowrate
        d_node = n;
        d_r1 = r1;
        d_r2 = r2;
        d_effWidth = effWidth;
        d_waitTime = waitTime;
        
        d_autonumCounter = 0;
        d_tPrevRelease = Double.NEGATIVE_INFINITY;
        d_prevDir = null;
        
        d_queue1 = new TreeSet<>(EnqueuedOccComparer.INSTANCE);
        d_queue2 = new TreeSet<>(EnqueuedOccComparer.INSTANCE);
        
        d_r1Usage = new UsageHistory();
        d_r2Usage = new UsageHistory();
        
        d_waitingForRemoval = new HashMap<>();
    }
    
    public double getEffWidth() {
        return d_effWidth;
    }

    public IDoorFlowrate getFlowrate() {
        return d_flowrate;
    }
    
    private static final IDoorFlowrate s_largeFlowrate = new IDoorFlowrate.Fixed(Double.MAX_VALUE);
    /**
     * A null d_flowrate means the KB default is used. An infinite flowrate is capped by a very
     * large fixed one when either neighbouring room limits occupancy.
     */
    public IDoorFlowrate getFinalFlowrate(KB kb) {
        IDoorFlowrate flowrate = d_flowrate == null ? kb.getDefaultFlowrate() : d_flowrate;
        if (!flowrate.isFinite(kb)) {
            if ( ((d_r1 != null && d_r1.hasOccLimit()) || (d_r2 != null && d_r2.hasOccLimit())) ) {
                //even if it's infinite, a door between a finite room and infinite room has finite flowrate
                //TODO: create new IDoorFlowrate implementation that can handle this case in a generic fashion
                flowrate = s_largeFlowrate;
            }
        }
        return flowrate;
    }
    
    public double getMaxFlowrate(KB kb, DoorDir dir) {
        return getFinalFlowrate(kb).getMaxFlowrate(kb, this, dir);
    }

    /**
     * Nominal flow is effective width times the specific flow, capped by the max flowrate.
     */
    public double getNominalFlowrate(KB kb, DoorDir dir) {
        double maxFlowrate = getMaxFlowrate(kb, dir);
        //TODO: add some notion of "nominalSpeed"
        double nominal = d_effWidth * IDoorFlowrate.SFPE_SPECIFIC_FLOW;
        return Math.min(nominal, maxFlowrate);
    }

    
    /**
     * A door queues occupants if it either imposes a wait time or has a finite flowrate.
     */
    public boolean isQueueable(KB kb, DoorDir dir) {
        return d_waitTime != null || getFinalFlowrate(kb).isFinite(kb);
    }

    public ANode getR1() {
        return d_r1;
    }
    
    public ANode getR2() {
        return d_r2;
    }
    
    /**
     * Time the door needs for an occupant and its whole formation. Example: a formation of 3 at a
     * max flowrate of 1.5 occ/s gives 2 s. A zero flowrate yields 0, not a division by zero.
     */
    private double getReleaseDT(KB kb, DoorDir dir, OccAgent agent) {
        double correspondingOccCount = agent.getFormationSize();
        double flowrate = getFinalFlowrate(kb).getMaxFlowrate(kb, this, dir);
        return flowrate == 0 ? 0.0 : correspondingOccCount*1/flowrate;
    }
    
    /**
     * A missing room on either side marks this door as an exit.
     */
    public boolean isExitDoor() {
        return d_r1==null || d_r2==null;
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("Door Queue[");
        sb.append("name="+d_node.name);
        sb.append(", size="+size());
        sb.append("]");
        return sb.toString();
    }

    public ANode getNode() {
        return d_node;
    }
    
    public int size() {
        return d_queue1.size() + d_queue2.size();
    }
     
    /**
     * POSITIVE travels from r2 to r1, and NEGATIVE from r1 to r2. src is always the other room.
     */
    public ANode dest(DoorDir dir) {
        switch (dir) {
            case POSITIVE:
                return d_r1;
            case NEGATIVE:
                return d_r2;
            default:
                assert false;
                return null; //should be unreachable
        }
    }
    
    public ANode src(DoorDir dir) {
        switch (dir) {
            case POSITIVE:
                return d_r2;
            case NEGATIVE:
                return d_r1;
            default:
                assert false;
                return null; //should be unreachable
        }
    }
    
    /**
     * Any node other than r1 maps to NEGATIVE.
     */
    public DoorDir getDir(ANode dstNode) {
        return dstNode == d_r1 ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
    }
    
    private NavigableSet<EnqueuedOcc> getQueue(DoorDir dir) {
        switch (dir) {
            case POSITIVE:
                return d_queue1;
            case NEGATIVE:
                return d_queue2;
            default:
                assert false;
                return null; //should be unreachable
        }
    }
    
    public UsageHistory getUsage(DoorDir direction) {
        switch (direction) {
            case POSITIVE:
                return d_r1Usage;
            case NEGATIVE:
                return d_r2Usage;
            default:
                assert false;
                return null; //should be unreachable
        }
    }
    
    public void passThrough(KB kb, double t, OccAgent occ, DoorDir dir, boolean doorCleared) {
        ANode doorNode = d_node; //we should always be in the door, when passing through it
        doorNode.passThrough(kb, occ, this, t);
        ANode destNode = dest(dir);
        occ.moveToNode(kb, this, destNode, t);
        // Usage counts only once the door is cleared, so partial passes are not recorded.
        if (doorCleared) {
            UsageHistory history = getUsage(dir);
            history.increment();
        }
    }
    
    /**
     * The whole formation is flagged as waiting, not only the occupant entering. The returned
     * agent serves as the door key.
     */
    public synchronized Object enter(KB kb, OccAgent occ, double t, DoorDir dir) {
        IFormationLeaderAgent formationLeader = occ.getOcc().formationLeader;
        if (formationLeader != null) {
            //set queuing flag on whole formation
            formationLeader.getFormation().forEach(a -> a.getOcc().waiting = true);
        }
        EnqueuedOcc enqueuedOcc = new EnqueuedOcc(occ, t, dir);
        getQueue(dir).add(enqueuedOcc);
        occ.enterQueue(this, dir, kb.getCurrentSimTime());
        return occ; //for use as a door key
    }

    /**
     * Enters the door node again and then re-enqueues the agent in the given direction.
     */
    public synchronized void reEnter(KB kb, OccAgent agent, double t, DoorDir dir) {
        getNode().enter(kb, agent, this, t);
        enter(kb, agent, t, dir);
    }
    
    private void exitToPrev(KB kb, double t, NavigableSet<EnqueuedOcc> queue, boolean isClosedForAll, boolean forceExit) {
        if (queue.isEmpty()) {
            return;
        }
        // Iterates a copy because exit removes entries from this queue.
        for (EnqueuedOcc eo : new ArrayList<>(queue)) {
            if (forceExit || isClosedForAll || d_node.isClosed(kb, eo.occ)) {
                // The opposite direction's destination is the room the occupant came from, so this
                // sends it back.
                exit(kb, eo, eo.dir.opposite(), t);
            }
        }
    }
    
    /**
     * Directions alternate after each release. With no previous direction, such as after the door
     * closed, the earlier entry by queue order goes first. Assumes at least one argument is
     * non-null.
     */
    private boolean isNext(EnqueuedOcc occ, EnqueuedOcc oppOcc) {
        assert occ!=null || oppOcc!=null;
        if (occ == null) return false;
        if (oppOcc == null) return true;
        
        //alternate with the previously released direction
        if (d_prevDir != null) {
            return occ.dir != d_prevDir;
        } else {
            return EnqueuedOccComparer.INSTANCE.compare(occ, oppOcc) < 0;
        }
    }
    
    /**
     * The first removal request for an agent wins. Its direction is the one the agent is already
     * queued in, taken from doorQueue.v2.
     */
    public synchronized void removeFromQueue(OccAgent agent) {
        if (!d_waitingForRemoval.containsKey(agent)) {
            //the direction is exiting from the door the agent is already inside
            d_waitingForRemoval.put(agent, agent.getOcc().doorQueue.v2);
        }
    }
    
    /**
     * Releases at most one occupant, or one per direction when they must swap, per call. Returns
     * false only when someone was released and occupants remain, so the caller may call again
     * within the same step; true means nothing more can happen before t1 + dt.
     */
    public boolean updateQueue(KB kb, double dt) {
        releaseWaitingAgents(kb);

        if (d_queue1.isEmpty() && d_queue2.isEmpty()) {
            return true;
        }
        
        double t1 = kb.getCurrentSimTime(); //start time
        double t2 = t1 + dt; //end time
        
        //forcefully release occs that are waiting for removal
        for (Map.Entry<OccAgent, DoorDir> o : d_waitingForRemoval.entrySet()) {
            // Copied because exit mutates the queue being scanned.
            for (EnqueuedOcc eo : new ArrayList<>(getQueue(o.getValue()))) {
                if (eo.occ == o.getKey()) {
                    exit(kb, eo, eo.dir.opposite(), t2);
                }
            }
        }
        // Pending removals are processed once per update, then discarded.
        d_waitingForRemoval.clear();
        
        //attempt to put everyone back in where they came from
        exitToPrev(kb, t2, d_queue1, d_node.isPhysicallyClosed(), false);
        exitToPrev(kb, t2, d_queue2, d_node.isPhysicallyClosed(), false);
        
        // Resetting the direction lets the next release after reopening go by queue order rather
        // than alternation.
        if (d_node.isPhysicallyClosed() || (d_queue1.isEmpty() && d_queue2.isEmpty())) {
            d_prevDir = null; //start fresh
            return true;
        }
        
        //Step 1: Get next occ to release
        //Determine turn(s) based on walking direction history, queue order


        //who is next in the positive direction
        EnqueuedOcc eo1 = !d_queue1.isEmpty() ? d_queue1.first() : null;
        //who is next in the negative direction
        EnqueuedOcc eo2 = !d_queue2.isEmpty() ? d_queue2.first() : null;

        // After this swap eo1 is the occupant to release. eo2 is the head of the other direction,
        // or null if that queue is empty.
        if (!isNext(eo1, eo2)) {
            EnqueuedOcc temp = eo1;
            eo1 = eo2;
            eo2 = temp;
        }
        assert eo1 != null;
        
        //if only one agent next, this will behave correctly
        double flowrateDT = eo1 != null && eo2 != null ? 
                Math.max(
                    getReleaseDT(kb, eo1.dir, eo1.occ), 
                    getReleaseDT(kb, eo2.dir, eo2.occ)) :
                getReleaseDT(kb, eo1.dir, eo1.occ);
        
        // A formation leader with a free pass, or a formation already partly in the destination,
        // is released without waiting on the door flowrate.
        if (eo1.occ.getOcc().formationLeader != null && 
                (eo1.occ.getOcc().formationLeader.isFreePassDoor(this) || 
                    eo1.occ.getOcc().formationLeader.isPartiallyInNodeFormation(dest(eo1.dir)))) {
            //don't enforce time to exit door if leader is free to pass and functioning as a group 
            //or if formation is partially inside the room
            flowrateDT = 0.0;
        }
        
        
        
        // Example: the previous release was at 10.0 s and flowrateDT is 0.5 s, so tNextRelease is
        // 10.5 s. With t2 = 10.4 s nobody leaves this step. The initial NEGATIVE_INFINITY makes
        // the first release always due.
        double tNextRelease = d_tPrevRelease + flowrateDT;
        if (tNextRelease > t2)
            return true; //we are done for now...
        
        // "next room" == room occ wants to go to
        // "prev room" == room occ has just been coming from
        ANode o1rNext = dest(eo1.dir);
        ANode o1rPrev = src(eo1.dir);
        
        //check whether the next room has space for the occ
        if (o1rNext != null && o1rNext != o1rPrev && !o1rNext.hasRoomFor(eo1.occ, kb)) {
            if (eo2 == null) {
                //no one else who could get through, so send this direction's queue back
                exitToPrev(kb, t2, getQueue(eo1.dir), false, true);
                return true;
            }
            
            // Both releases share one time, so the next release is measured from the later of the
            // two exit times.
            tNextRelease = d_tPrevRelease + 2*flowrateDT;
            if (tNextRelease < t2) {
                double tExit1 = exit(kb, eo1, eo1.dir, tNextRelease);
                double tExit2 = exit(kb, eo2, eo2.dir, tNextRelease);
                d_tPrevRelease = Math.max(tExit1, tExit2);
                return d_queue1.isEmpty() && d_queue2.isEmpty();
            }
            return true;
        }
        
        double tExit = exit(kb, eo1, eo1.dir, tNextRelease);
        d_tPrevRelease = tExit;
        
        if (d_queue1.isEmpty() && d_queue2.isEmpty()) {
            return true;
        }
        return false;
    }
    
    private void releaseWaitingAgents(KB kb) {
        if (d_waitingAgents == null) {
            return;
        }
        Set<Pair<Double, ANode>> toRemove = null;
        for (Map.Entry<Pair<Double, ANode>, Set<OccAgent>> entry : d_waitingAgents.entrySet()) {
            // The 1e-6 tolerance releases waits that end within rounding of the current time.
            if (theUtil.le(entry.getKey().v1, kb.getCurrentSimTime(), 1e-06)) {
                for (OccAgent occ : entry.getValue()) {
                    
                    occ.getOcc().waiting = false;
                    occ.exitQueue(kb, this, entry.getKey().v2, kb.getCurrentSimTime());
                    
                    if (d_waitingAgentFormations != null) {
                        List<OccAgent> formation = d_waitingAgentFormations.remove(occ);
                        if (formation != null) {
                            //release rest of formation
                            formation.forEach(agent -> agent.getOcc().waiting = false);
                        }
                    }
                }
                // Keys are collected and removed after the loop, because removing during iteration
                // of the entry set is not allowed.
                if (toRemove == null) toRemove = new HashSet<>();
                toRemove.add(entry.getKey());
            }
        }
        if (toRemove != null) {
            toRemove.forEach(k -> d_waitingAgents.remove(k));
        }
    }
    
    public IDistributedVal getWaitTime() {
        return d_waitTime;
    }
    
    /**
     * Removes the occ (and its formation) from the queue and sends it out of the door, also does internal bookkeeping.
     *
     * @param eo The queue entry of the occ
     * @param forcedDir The direction the occ is actually sent (not necessarily the direction it queued for)
     * @param tNextRelease The earliest time to start the exit movement from the door (accounting for door flowrate queue delay, not occ movement)
     * @return the exit time
     */
    private double exit(KB kb, EnqueuedOcc eo, DoorDir forcedDir, double tNextRelease) {
        // The entry lives in the queue of its desired direction, even when forcedDir sends it
        // back.
        NavigableSet<EnqueuedOcc> queue = getQueue(eo.dir);
        DoorDir desiredDir = eo.dir;
        OccAgent o = eo.occ;
        List<OccAgent> updateOccs;
        IFormationLeaderAgent formationLeader = o.getOcc().formationLeader;
        if (formationLeader != null) {
            updateOccs = formationLeader.getFormation();
        } else {
            updateOccs = Collections.singletonList(o);
        }
        
        //remove occ from queue to start its exit movement
        queue.removeIf(queuedOcc -> updateOccs.contains(queuedOcc.occ));
        
        ANode prevRoom = src(desiredDir);
        ANode destRoom = dest(forcedDir);
        
        if (destRoom != null) { //proactively enter next room
            assert prevRoom != null;
            
            updateOccs.forEach(agent -> {
                if (agent.getOcc().curNode != prevRoom) {
                    prevRoom.willExit(agent);
                }
                if (agent.getOcc().curNode != destRoom) {
                    destRoom.willEnter(agent);
                }
            });
        }
        
        // Usage and the alternation direction change only for real passage. A push back to the
        // previous room counts neither.
        if (desiredDir == forcedDir) {
            updateOccs.forEach(agent -> getUsage(desiredDir).increment());
            d_prevDir = desiredDir; //used to direct queue priority
        } //else we were pushed back to prev room
        
        //move the occ to the actual destination
        double tExit = Math.max(eo.t, tNextRelease);
                
        // With a wait time, the occupant stays tracked by this door until the wait ends.
        // releaseWaitingAgents then completes its exit.
        if (d_waitTime != null && o.getOcc().curNode != destRoom) { //occ not done, don't remove from door queue
            if (d_waitingAgents == null) {
                d_waitingAgents = new LinkedHashMap<>();
            }
            // Seeding with the occupant's rseed makes its wait time repeatable for the same
            // occupant.
            Random r = new Random(o.getOcc().rseed);
            double wait = d_waitTime.getValue(r).get(SI.SECOND);
            // Occupants finishing at the same time and heading to the same room share one key.
            Set<OccAgent> waiting = d_waitingAgents.computeIfAbsent(new Pair<>(kb.getCurrentSimTime()+wait, destRoom), 
                    k -> new LinkedHashSet<>());
            waiting.add(o);
            if (updateOccs.size() > 1) {
                if (d_waitingAgentFormations == null) {
                    d_waitingAgentFormations = new LinkedHashMap<>();
                }
                // Only the leader is keyed. Its formation's waiting flags are cleared together
                // when it is released.
                d_waitingAgentFormations.put(o, updateOccs);
            }
        } else {
            updateOccs.forEach(agent -> agent.getOcc().waiting = false);
            o.exitQueue(kb, this, destRoom, tExit);
        }
        return tExit;
    }
    
    /**
     * Also covers agents that have left the queue but are still in their wait time, and their
     * formation members.
     */
    public boolean contains(OccAgent agent) {
        for (EnqueuedOcc occ : d_queue1) {
            if (occ.occ == agent) {
                return true;
            }
        }
        for (EnqueuedOcc occ : d_queue2) {
            if (occ.occ == agent) {
                return true;
            }
        }
        
        if (d_waitingAgents != null) {
            for (Set<OccAgent> occs : d_waitingAgents.values()) {
                if (occs.contains(agent)) {
                    return true;
                }
            }
        }
        
        if (d_waitingAgentFormations != null) {
            for (List<OccAgent> occs : d_waitingAgentFormations.values()) {
                if (occs.contains(agent)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public static class UsageHistory implements Serializable {
        static final long serialVersionUID = 1L;
        private int count;
        /**
         * Only increment is synchronized, so get may read a stale count.
         */
        public synchronized void increment() {
            count++;
        }
        public int get() {
            return count;
        }
    }
    
    private static class EnqueuedOcc implements Serializable {
        static final long serialVersionUID = 1L;
        
        public final OccAgent occ;
        public final double t;
        public final DoorDir dir;
        public EnqueuedOcc(OccAgent occ, double t, DoorDir dir) {
            this.occ = occ;
            this.t = t;
            this.dir = dir;
        }
        /**
         * Equality compares the agent by identity, plus time and direction. The TreeSet itself
         * relies on the comparator instead.
         */
        @Override
        public boolean equals(Object obj) {
            return obj == this ||
                    obj instanceof EnqueuedOcc &&
                    ((EnqueuedOcc)obj).occ == occ &&
                    ((EnqueuedOcc)obj).t == t &&
                    ((EnqueuedOcc)obj).dir == dir;
        }
    }
    
    /**
     * Orders each direction's queue by enqueue time, then priority, then occupant id. The TreeSet
     * treats entries that compare as 0 as duplicates, so the id tie-break keeps two distinct
     * occupants who enqueued at the same time with equal priority from replacing each other.
     */
    private static class EnqueuedOccComparer implements Serializable, Comparator<EnqueuedOcc> {
        
        static final long serialVersionUID = 1L;
        
        public static final EnqueuedOccComparer INSTANCE = new EnqueuedOccComparer();

        @Override
        public int compare(EnqueuedOcc o1, EnqueuedOcc o2) {
            if (o1 == o2) {
                return 0;
            }
            assert o1.occ != o2.occ; //should never be real duplicates
            if (o1.t != o2.t) {
                return Double.compare(o1.t, o2.t);
            }
            int compare = OccPriority.compareStrict(o1.occ.getOcc().priority, o2.occ.getOcc().priority);
            if (compare != 0) {
                return compare;
            }
            return o1.occ.getOcc().id - o2.occ.getOcc().id;
        }
    }
}
