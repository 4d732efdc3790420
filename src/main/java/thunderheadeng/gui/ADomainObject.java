package thunderheadeng.gui;

import java.io.Serializable;

/**
 * Base of every object of a document's model: serializable, and cloneable without a checked exception.
 */
public abstract class ADomainObject implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	/** A field-by-field copy; subclasses deepen it where they hold mutable state. */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
