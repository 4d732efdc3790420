package merlin.actions;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

/**
 * Tells observers of selection changes. An observer registers for a type and is told when the
 * old or new selection holds an object of that type.
 */
public final class SelectionObserver {
	private static final List<Pair<IEventObserver, Class<?>>> s_observers = new CopyOnWriteArrayList<>();

	private SelectionObserver() {
	}

	/** Registers obs for selection changes that involve objects of type. */
	public static void add(IEventObserver obs, Class<?> type) {
		s_observers.add(new Pair<>(obs, type));
	}

	/**
	 * Tells the observers concerned that the selection changed from oldSel to newSel.
	 */
	public static void fire(Collection<?> oldSel, Collection<?> newSel) {
		Events evts = new Events(newSel);
		for (Pair<IEventObserver, Class<?>> p : s_observers) {
			if (involves(oldSel, p.v2) || involves(newSel, p.v2))
				p.v1.update(evts);
		}
	}

	private static boolean involves(Collection<?> objs, Class<?> type) {
		for (Object o : objs)
			if (type.isInstance(o))
				return true;
		return false;
	}
}
