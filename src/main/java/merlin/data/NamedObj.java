package merlin.data;

import java.util.Collections;
import java.util.Set;

/** A model object whose only own state so far is its name. */
public abstract class NamedObj extends AMerlinObj implements ICompElement, IRestorable {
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
	public Set<Object> getPropTypes(int options) {
		return Collections.singleton(PROP_NAME);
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
	public void restoreFrom(Object obj) {
		setName(((NamedObj) obj).d_name);
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public String toString() {
		return d_name;
	}
}
