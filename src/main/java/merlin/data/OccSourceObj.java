package merlin.data;

/** An occupant source that adds occupants during a run. */
public class OccSourceObj extends NamedObj {
	static final long serialVersionUID = 1L;

	/** A new OccSourceObj called {@code name}. */
	public OccSourceObj(String name) {
		super(name);
	}
}
