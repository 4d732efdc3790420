package merlin.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import merlin.data.egress.agents.EgressAgent;

/**
 * An assisted-evacuation team: occupants who help others out. Its clients are the occupants it
 * helps (each waits until its places are taken by assistants); its assistants are the occupants
 * whose behaviour has an assist goal naming the team.
 */
public class AssistedEvacTeam extends NamedObj {
	static final long serialVersionUID = 1L;

	private List<EgressAgent> d_clients = new ArrayList<>();

	/** A new AssistedEvacTeam called {@code name}. */
	public AssistedEvacTeam(String name) {
		super(name);
	}

	/** The occupants the team helps. */
	public List<EgressAgent> getClients() {
		return Collections.unmodifiableList(d_clients);
	}

	/** Adds an occupant the team helps (copy on write: clones keep their list). */
	public void addClient(EgressAgent client) {
		d_clients = new ArrayList<>(d_clients);
		d_clients.add(client);
		changedEvt();
	}
}
