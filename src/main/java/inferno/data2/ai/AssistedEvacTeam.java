package inferno.data2.ai;

import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An assisted-evacuation team in the simulation: the clients it helps (occupants who need
 * assistance) and its assistants (occupants pursuing an {@link AssistOccupantsGoal} of the team).
 * Each step it gives every assistant asking for work the nearest client that still has a free place.
 */
public class AssistedEvacTeam implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The team's name. */
	public final String name;
	private final List<OccAgent> d_clients = new ArrayList<>();
	private final Set<OccAgent> d_asking = new LinkedHashSet<>();
	private final Map<OccAgent, OccAgent> d_assigned = new IdentityHashMap<>();

	/** A team called name, with no clients yet. */
	public AssistedEvacTeam(String name) {
		this.name = name;
	}

	/** Makes client one the team helps. */
	public void addClient(OccAgent client) {
		d_clients.add(client);
	}

	/** Notes that assistant waits for a client. */
	public synchronized void requestClient(OccAgent assistant) {
		if (!d_assigned.containsKey(assistant))
			d_asking.add(assistant);
	}

	/** The client given to assistant, or null. */
	public synchronized OccAgent getClient(OccAgent assistant) {
		return d_assigned.get(assistant);
	}

	/** The assistant leaves its client. */
	public synchronized void release(OccAgent assistant) {
		OccAgent c = d_assigned.remove(assistant);
		if (c != null)
			c.getAssistedEvacClientModule().get().release(assistant);
	}

	/** Whether a client still needs a place filled. */
	public synchronized boolean hasClientsLeft() {
		for (OccAgent c : d_clients)
			if (needsHelp(c))
				return true;
		return false;
	}

	private static boolean needsHelp(OccAgent c) {
		AssistedEvacClientAgent m = c.getAssistedEvacClientModule().orElse(null);
		return m != null && !m.isServed() && m.hasFreePlace();
	}

	/** Gives each asking assistant the nearest client with a free place, reserving the place. */
	public synchronized void update(KB kb) {
		for (OccAgent a : new ArrayList<>(d_asking)) {
			if (a.isDone()) {
				d_asking.remove(a);
				continue;
			}
			OccAgent best = null;
			double bestD = Double.POSITIVE_INFINITY;
			for (OccAgent c : d_clients) {
				double d = c.getPos().distance(a.getPos());
				if (needsHelp(c) && d < bestD) {
					best = c;
					bestD = d;
				}
			}
			if (best == null)
				break;
			if (best.getAssistedEvacClientModule().get().reserve(a)) { // another team may have taken the place
				d_assigned.put(a, best);
				d_asking.remove(a);
			}
		}
	}
}
