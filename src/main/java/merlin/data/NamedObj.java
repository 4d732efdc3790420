package merlin.data;

/** A model object whose only own state so far is its name. */
public abstract class NamedObj extends AMerlinObj implements ICompElement {
	static final long serialVersionUID = 1L;

	/** The name property. */
	public static final Object PROP_NAME = "NamedObj.Name";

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
		changedEvt(PROP_NAME);
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == PROP_NAME) {
			setName((String) value);
		}
		else {
			super.setProperty(property, value);
		}
	}

	@Override
	public Object getProperty(Object property) {
		return property == PROP_NAME ? d_name : super.getProperty(property);
	}

	@Override
	public String toString() {
		return d_name;
	}
}
