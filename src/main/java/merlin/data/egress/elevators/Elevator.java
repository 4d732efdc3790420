package merlin.data.egress.elevators;

import merlin.data.NamedObj;

/** An elevator serving floors. */
public class Elevator extends NamedObj {
	static final long serialVersionUID = 1L;

	/** A new Elevator called {@code name}. */
	public Elevator(String name) {
		super(name);
	}
}
