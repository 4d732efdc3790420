package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import thunderheadeng.gui.ADomainObject;

/** The objects selected in the editor, in selection order, with listeners told of each change. */
public class MerlinSelectionModel {
	private final List<ADomainObject> d_sel = new ArrayList<>();
	private final List<Runnable> d_listeners = new CopyOnWriteArrayList<>();

	/** Whether nothing is selected. */
	public synchronized boolean isEmpty() {
		return d_sel.isEmpty();
	}

	/** The selected objects of {@code type} that {@code filter} accepts. */
	public synchronized <T> Collection<T> get(Class<T> type, Predicate<? super T> filter) {
		List<T> out = new ArrayList<>();
		for (ADomainObject o : d_sel) {
			if (type.isInstance(o) && filter.test(type.cast(o))) {
				out.add(type.cast(o));
			}
		}
		return out;
	}

	/** Replaces the selection and tells the listeners. */
	public void set(Collection<? extends ADomainObject> objs) {
		synchronized (this) {
			d_sel.clear();
			d_sel.addAll(objs);
		}
		for (Runnable l : d_listeners) {
			l.run();
		}
	}

	/** Adds a listener run after each selection change. */
	public void addListener(Runnable l) {
		d_listeners.add(l);
	}
}
