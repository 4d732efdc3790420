package merlin.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import thunderheadeng.gui.ADomainObject;

/**
 * Base of the editor's model objects: a parent link, change events that travel up to the root,
 * and a property view (types, get, set).
 */
public abstract class AMerlinObj extends ADomainObject {
	static final long serialVersionUID = 1L;

	/** Returned by {@link #getProperty(Object)} for a property the object does not have. */
	public static final Object NOT_SUPPORTED = new Object();

	private Composite<?> d_parent;
	private transient List<Consumer<Object>> d_listeners;

	/** The composite holding this object, or null. */
	public Composite<?> getParent() {
		return d_parent;
	}

	/** Set by the composite that takes or releases this object. */
	public void setParent(Composite<?> parent) {
		d_parent = parent;
	}

	/** Adds a listener called with the changed property (null: any) on each change. */
	public synchronized void addChangeListener(Consumer<Object> l) {
		if (d_listeners == null) {
			d_listeners = new ArrayList<>();
		}
		d_listeners.add(l);
	}

	/** Announces a change of unspecified properties. */
	public void changedEvt() {
		changedEvt(null);
	}

	/** Announces a change of {@code prop} to the listeners, then to the parent chain. */
	public void changedEvt(Object prop) {
		List<Consumer<Object>> ls;
		synchronized (this) {
			ls = d_listeners == null ? Collections.emptyList() : new ArrayList<>(d_listeners);
		}
		for (Consumer<Object> l : ls) {
			l.accept(prop);
		}
		if (d_parent != null) {
			d_parent.childChanged(this);
		}
	}

	/** The properties this object shows (none unless overridden). */
	public Set<Object> getPropTypes(int options) {
		return Collections.emptySet();
	}

	/** Sets a property of {@link #getPropTypes(int)}. */
	public <T> void setProperty(Object property, T value) {
		throw new IllegalArgumentException("No property " + property + " in " + getClass().getSimpleName());
	}

	/** The value of a property, or {@link #NOT_SUPPORTED}. */
	public Object getProperty(Object property) {
		return NOT_SUPPORTED;
	}

	/** A detached copy: no parent, no listeners. */
	@Override
	public AMerlinObj clone() {
		AMerlinObj c = (AMerlinObj) super.clone();
		c.d_parent = null;
		c.d_listeners = null;
		return c;
	}
}
