package inferno.sim.steering;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathFilters;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

/**
 * An ITpSource is just anything that returns a TriPoint which can serve as a source
 * to a pathfinding request object. Usually this is some kind of resource-like
 * object like an OccAgent.
 * 
 */
public interface ITpSource {
    public TriPoint getTriPoint();
    
    public class AgentTpSource implements ITpSource, Serializable {
        private static final long serialVersionUID = 1l;

        private OccAgent d_agent;

        /**
         * KB and agent id used to look up the agent on first use. Both are cleared
         * once the agent has been resolved.
         */
        private KB d_kb = null;
        private Integer d_agentId = null;

        public AgentTpSource(OccAgent agent) {
            d_agent = agent;
        }

        /**
         * The agent is looked up from the KB on the first getTriPoint, not here.
         */
        public AgentTpSource(KB kb, int agentId) {
            d_agent = null;
            d_kb = kb;
            d_agentId = agentId;
        }

        
        @Override
        public TriPoint getTriPoint() {
            if(d_agent == null) {
                // Resolved once. The KB and id are then cleared so this branch never runs again.
                d_agent = d_kb.getAgents().get(d_agentId);
                
                d_kb = null;
                d_agentId = null;
            }
            
            return d_agent.getLoc();
        }      
        
        @Override
        public String toString() {
            // Before resolution, only the id is available.
            return d_agent != null ? d_agent.toString() : "agent " + d_agentId;
        }
    }
    
    /**
     * @brief AgentTpSource which returns a point that is a specified distance in the direction
     * from leader agent to follower agent, where they are resolved in the mesh.
     */
    public class OffsetTpSource extends AgentTpSource {
        private static final long serialVersionUID = 1l;
        
        private Mesh d_mesh;
        private OccAgent d_follower;
        private double d_distOffLeader;
        
        public OffsetTpSource(OccAgent leader, Mesh m, OccAgent follower, double distOffLeader) {
            super(leader);
            d_mesh = m;
            d_follower = follower;
            d_distOffLeader = distOffLeader;
        }
        
        @Override
        public TriPoint getTriPoint() {
            TriPoint ptLeader = super.getTriPoint();
            
            /* Compute direction from leader to follower. */
            Vector3d v = Util3D.vector(ptLeader.p, d_follower.getPos());
            v.normalize();
            v.scale(d_distOffLeader);
            
            /* Calculate unrestricted offset point. */
            Point3d ptOff = new Point3d(ptLeader.p);
            ptOff.add(v);
                        
            // Used only when the offset stays inside the leader's triangle. Otherwise the mesh is
            // walked to find a triangle for it.
            if(ptLeader.tri.containsExact(ptOff)) {
                /* Offset point inside leader tri. Use that. */
                return new TriPoint(ptLeader.tri, ptOff);
            }else {
                try {
                    /* Offset point outside; check wingededges to find an offset point. */
                    Mesh.EdgeCrossing ecross = 
                        d_mesh.getCrossedEdges(ptLeader.tri, ptLeader.p, v, PathFilters.filterEdges(EdgeFilters.rejectAllExits()), 1.0);
                    
                    if(ecross == null) {
                        /* No crossed edges and yet outside. Return leader point unmodified. */
                        return ptLeader;
                    }else {
                        return new TriPoint(ecross.enterLoc.tri, ecross.destPt);
                    }
                }catch(Mesh.CrossedEdgesException e) {
                    /* Edge crossing search failed. Use the follower position instead. */
                    return d_follower.getLoc();
                }
            }
        }
    }
    
    public class ConstTpSource implements ITpSource, Serializable {
        private static final long serialVersionUID = 1l;
        
        private TriPoint d_tpoint;
        
        /**
         * Every call returns this same TriPoint instance.
         */
        public ConstTpSource(TriPoint tpoint) {
            d_tpoint = tpoint;
        }
        
        @Override
        public TriPoint getTriPoint() {
            return d_tpoint;
        }
        
        @Override
        public String toString() {
            return d_tpoint.toString();
        }
    }
    
    /**
     * @brief ITpSource which returns an agent tripoint unless the agent's tripoint is unresolved,
     * in which case it returns a guaranteed-resolved tripoint.
     */
    public class BackupTpSource implements ITpSource, Serializable {
        private static final long serialVersionUID = 1l;
        
        public final ITpSource desired, backup;
        public BackupTpSource(ITpSource desired, ITpSource backup) {
            this.desired = desired;
            this.backup = backup;
        }
        
        @Override
        public TriPoint getTriPoint() {
            TriPoint tp = desired.getTriPoint();            
            if(tp.tri == null) {
                return backup.getTriPoint();
            }else {
                return tp;
            }
        }
    }
}
