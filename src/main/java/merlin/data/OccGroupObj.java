package merlin.data;

/** A group of occupants that move together. */
public class OccGroupObj extends NamedObj {
	static final long serialVersionUID = 1L;

	/** A new OccGroupObj called {@code name}. */
	public OccGroupObj(String name) {
		super(name);
	}
}
