package merlin.data;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import thunderheadeng.gui.ADomainObject;

/**
 * A named, ordered container of model elements. It takes the elements its {@link #getFilter()}
 * accepts and groups of its own class, so groups nest inside groups.
 */
public abstract class Composite<T extends ICompElement> extends AMerlinObj implements ICompElement {
	static final long serialVersionUID = 1L;

	private String d_name;
	private List<ICompElement> d_children = new ArrayList<>();
	private transient int d_paused;
	private transient boolean d_pendingEvt;

	/** An empty composite. */
	public Composite(String name) {
		d_name = name;
	}

	/** Accepts the elements (other than own-class groups) this composite may hold. */
	public abstract Predicate<ICompElement> getFilter();

	/** Whether {@code e} may be added: the filter accepts it or it is a group of this class. */
	public boolean accepts(Object e) {
		return e instanceof ICompElement && (e.getClass() == getClass() || getFilter().test((ICompElement) e));
	}

	/** Appends an element. */
	public void add(T child) {
		addElement(child);
	}

	/** Appends an element or group this composite accepts, taking it from its old parent. */
	public void addElement(ICompElement e) {
		if (!accepts(e)) {
			throw new IllegalArgumentException(e + " does not belong in " + d_name);
		}
		Composite<?> old = e.getParent();
		if (old != null) {
			old.remove(e);
		}
		d_children.add(e);
		e.setParent(this);
		changedEvt();
	}

	/** Removes a direct child; true if it was there. */
	public boolean remove(ICompElement e) {
		boolean had = d_children.remove(e);
		if (had) {
			e.setParent(null);
			changedEvt();
		}
		return had;
	}

	/** Whether there are no children. */
	public boolean isEmpty() {
		return d_children.isEmpty();
	}

	/** Removes every child. */
	public void clear() {
		for (ICompElement e : d_children) {
			e.setParent(null);
		}
		d_children.clear();
		changedEvt();
	}

	/** Holds back change events until the matching {@link #resumeUpdates()}. */
	public void pauseUpdates() {
		d_paused++;
	}

	/** Ends a pause; one change event follows if any change happened meanwhile. */
	public void resumeUpdates() {
		if (d_paused > 0 && --d_paused == 0 && d_pendingEvt) {
			d_pendingEvt = false;
			changedEvt();
		}
	}

	@Override
	public void changedEvt(Object prop) {
		if (d_paused > 0) {
			d_pendingEvt = true;
		}
		else {
			super.changedEvt(prop);
		}
	}

	/** Called when a child announced a change. */
	void childChanged(AMerlinObj child) {
		changedEvt();
	}

	/** The direct children that are instances of {@code type}. */
	public <U> Collection<U> getMembers(Class<U> type) {
		List<U> out = new ArrayList<>();
		for (ICompElement e : d_children) {
			if (type.isInstance(e)) {
				out.add(type.cast(e));
			}
		}
		return out;
	}

	/** All descendants that are instances of {@code type}, at any depth. */
	public <U> Collection<U> getDeepMembers(Class<U> type) {
		return flatten(type);
	}

	/** All descendants that are instances of {@code type}, depth first in order. */
	public <U> List<U> flatten(Class<U> type) {
		List<U> out = new ArrayList<>();
		flatten(type, out);
		return out;
	}

	private <U> void flatten(Class<U> type, List<U> out) {
		for (ICompElement e : d_children) {
			if (type.isInstance(e)) {
				out.add(type.cast(e));
			}
			if (e instanceof Composite) {
				((Composite<?>) e).flatten(type, out);
			}
		}
	}

	/** A new empty group of this composite's class (which needs a (String) constructor, or overrides this). */
	public Composite<?> newGroup(String name) {
		try {
			return getClass().getConstructor(String.class).newInstance(name);
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException(getClass().getName() + " cannot make a group", e);
		}
	}

	/** A name for the next sub-group. */
	public String getNewGroupName() {
		return "Group " + (getMembers(Composite.class).size() + 1);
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

	/** Takes the name and children of {@code obj}, a composite of the same kind. */
	public void restoreFrom(Object obj) {
		Composite<?> c = (Composite<?>) obj;
		pauseUpdates();
		clear();
		d_name = c.d_name;
		for (ICompElement e : c.d_children) {
			d_children.add(e);
			e.setParent(this);
		}
		changedEvt();
		resumeUpdates();
	}

	/** A deep copy: the children are cloned too. */
	@Override
	public Composite<T> clone() {
		@SuppressWarnings("unchecked")
		Composite<T> c = (Composite<T>) super.clone();
		c.d_children = new ArrayList<>();
		for (ICompElement e : d_children) {
			ICompElement ce = (ICompElement) ((ADomainObject) e).clone();
			c.d_children.add(ce);
			ce.setParent(c);
		}
		return c;
	}

	@Override
	public String toString() {
		return d_name;
	}
}
