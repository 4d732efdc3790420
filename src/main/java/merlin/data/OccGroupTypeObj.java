package merlin.data;

/** A template from which the simulator forms groups of occupants. */
public class OccGroupTypeObj extends NamedObj {
	static final long serialVersionUID = 1L;

	/** A new OccGroupTypeObj called {@code name}. */
	public OccGroupTypeObj(String name) {
		super(name);
	}
}
