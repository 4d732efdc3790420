package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPath;

import java.util.function.Predicate;

public interface IPathPlanner {
    /**
     * Gets current proposed path planned by this planner.
     * @param kb knowledgebase of the current model
     * @param oa motor agent
     * @param forceReplan whether to force a new plan
     * @return a path or <tt>null</tt>.
     */
    public IPath getPath(KB kb, OccAgent oa, boolean forceReplan);

    /** True if this planner needs a new path for queries on the same agent-goal-kb state
     * to succeed.
     */
    public boolean needsNewPath(KB kb, OccAgent oa, double time);

    /**
     * Called when the agent crosses a door.
     */
    public void doorCrossed(double time, OccAgent oa, DoorQueue qe);

    /**
     * Return the current transient edge filter.
     */
    public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent oa);
    
    /**
     * Feedback notification hook to notify planner that the agent has been updated.
     * @param kb the knowledgebase
     * @param oa motor agent
     */
    default public void update(KB kb, OccAgent oa) { }
    
    /** Note agent has entered given room */
    default public void setRoom(ANode room, OccAgent oa) { }
}
