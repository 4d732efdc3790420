package merlin.data;

/** A model object whose only own state so far is its name. */
public abstract class NamedObj extends AMerlinObj implements ICompElement {
	static final long serialVersionUID = 1L;

	private String d_name;

	/** An object called {@code name}. */
	protected NamedObj(String name) {
		d_name = name;
	}

	@Override
	public String getName() {
		return d_name;
	}

	@Override
	public void setName(String name) {
		d_name = name;
		changedEvt();
	}

	@Override
	public String toString() {
		return d_name;
	}
}
