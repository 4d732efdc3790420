package merlin.data.egress.scripting;

import merlin.data.NamedObj;

/** An occupant behaviour: the sequence of goals an occupant follows. */
public class Behavior extends NamedObj {
	static final long serialVersionUID = 1L;

	/** A new Behavior called {@code name}. */
	public Behavior(String name) {
		super(name);
	}
}
