package merlin.data;

/** An assisted-evacuation team: occupants who help others out. */
public class AssistedEvacTeam extends NamedObj {
	static final long serialVersionUID = 1L;

	/** A new AssistedEvacTeam called {@code name}. */
	public AssistedEvacTeam(String name) {
		super(name);
	}
}
