/*
 * Exposes agent lookups over the KB for scripts, grouped under the v1 field. Each lookup reads the
 * KB's all-agents-ever collection, except the region query, which asks the KB for occupants of an
 * area. Name queries match on each agent's getName.
 */
package inferno.sim.scripting;

import inferno.data2.Region;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AgentsApi {
    private KB d_kb;

    public AgentsApi(KB kb) {
        d_kb = kb;
        // ApiV1 is an inner class that reads d_kb through this instance, so d_kb must be set
        // before v1 is built.
        v1 = new ApiV1();
    }

    // ---------------------------- v1 -----------------------------//
    
    
    /**
     * List of Property Find calls on Agents. 
     */
    public final ApiV1 v1;
    public class ApiV1 {
        @Deprecated
        public List<OccAgent> getAllAgents() {
            // Returns a new list copied from the KB collection, unlike getAllAgentsEver.
            return new ArrayList<>(d_kb.getAllAgentsEver());
        }
        
        public Collection<OccAgent> getAllAgentsEver() {
            return d_kb.getAllAgentsEver();
        }

        public OccAgent find(String name) {
            return (OccAgent) ScriptingUtil.find(name, (Object obj) -> ((OccAgent) obj).getName(),
                    d_kb.getAllAgentsEver());
        }

        public List<OccAgent> findAll(String regexName) {
            return (List<OccAgent>) ScriptingUtil.findAll(regexName, (Object obj) -> ((OccAgent) obj).getName(),
                    d_kb.getAllAgentsEver());
        }
        
        public List<OccAgent> findAll(Region r) {
            List<OccAgent> agentsCenterInside = new ArrayList<>();

            // The callback keeps an agent only when its position lies inside r.area, whatever set
            // findOccs passes in.
            d_kb.findOccs(r.area, true, (occ, ctmt) -> {
                if (r.area.contains(occ.getPos())) {
                    agentsCenterInside.add(occ);
                }
            });
            
            return agentsCenterInside;
        }
    }
}
