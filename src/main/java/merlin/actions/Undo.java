package merlin.actions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import thunderheadeng.gui.ADomainObject;

/**
 * The undo and redo histories of each model. An entry is an {@link UndoOp} that undoes a change
 * and returns the op that redoes it. The ops a command records between {@link #begin(String)}
 * and {@link #end(MerlinData)} (on one thread) form one entry.
 */
public final class Undo {
	private static final Map<MerlinData, History> s_histories = new WeakHashMap<>();
	private static final ThreadLocal<Compound> s_open = new ThreadLocal<>();
	private static final ThreadLocal<int[]> s_depth = ThreadLocal.withInitial(() -> new int[1]);
	private static final List<Runnable> s_listeners = new CopyOnWriteArrayList<>();

	private Undo() {
	}

	/** A change that can be applied to the model. */
	public abstract static class UndoOp {
		/** Applies the change (under the model's write lock) and returns the op that reverts it. */
		public abstract UndoOp perform(MerlinSelectionModel sel);
	}

	/** Adds children to a composite; reverted by removing them. */
	public static class AddOp extends UndoOp {
		private final Composite<?> d_parent;
		private final List<ICompElement> d_children = new ArrayList<>();

		/** Adds children (model elements) to parent. */
		public AddOp(Composite<?> parent, Collection<?> children) {
			d_parent = parent;
			for (Object c : children)
				d_children.add((ICompElement)c);
		}

		@Override
		public UndoOp perform(MerlinSelectionModel sel) {
			for (ICompElement c : d_children)
				d_parent.addElement(c);
			return new RemoveOp(d_parent, d_children);
		}
	}

	/** Removes children from a composite and the selection; reverted by adding them back. */
	public static class RemoveOp extends UndoOp {
		private final Composite<?> d_parent;
		private final List<ICompElement> d_children;

		/** Removes children from parent. */
		public RemoveOp(Composite<?> parent, Collection<? extends ICompElement> children) {
			d_parent = parent;
			d_children = new ArrayList<>(children);
		}

		@Override
		public UndoOp perform(MerlinSelectionModel sel) {
			for (ICompElement c : d_children)
				d_parent.remove(c);
			if (!sel.get(Object.class, d_children::contains).isEmpty())
				sel.set(sel.get(ADomainObject.class, o -> !d_children.contains(o)));
			return new AddOp(d_parent, d_children);
		}
	}

	/** Sets a property of a model object; reverted by setting the old value back. */
	public static class SetPropOp extends UndoOp {
		private final AMerlinObj d_obj;
		private final Object d_prop;
		private final Object d_value;

		/** Sets obj's property prop to value. */
		public SetPropOp(AMerlinObj obj, Object prop, Object value) {
			d_obj = obj;
			d_prop = prop;
			d_value = value;
		}

		@Override
		public UndoOp perform(MerlinSelectionModel sel) {
			Object old = d_obj.getProperty(d_prop);
			d_obj.setProperty(d_prop, d_value);
			return new SetPropOp(d_obj, d_prop, old);
		}
	}

	private static class Compound extends UndoOp {
		final String d_name;
		final List<UndoOp> d_ops = new ArrayList<>();

		Compound(String name) {
			d_name = name;
		}

		@Override
		public UndoOp perform(MerlinSelectionModel sel) {
			Compound inv = new Compound(d_name);
			for (int i = d_ops.size() - 1; i >= 0; i--)
				inv.d_ops.add(d_ops.get(i).perform(sel));
			return inv;
		}
	}

	private static class History {
		final Deque<Compound> d_undo = new ArrayDeque<>();
		final Deque<Compound> d_redo = new ArrayDeque<>();
	}

	/** Opens an entry called name on this thread; nested calls join the outer entry. */
	public static void begin(String name) {
		if (s_depth.get()[0]++ == 0)
			s_open.set(new Compound(name));
	}

	/** Closes the entry begun on this thread and, when it holds ops, adds it to md's history. */
	public static void end(MerlinData md) {
		if (--s_depth.get()[0] > 0)
			return;
		Compound c = s_open.get();
		s_open.remove();
		if (c != null && !c.d_ops.isEmpty())
			push(md, c);
	}

	/** Records op, which undoes a change just made, in the open entry or as an entry of its own. */
	public static void insertEntry(MerlinData md, UndoOp op) {
		Compound open = s_open.get();
		if (open != null) {
			open.d_ops.add(op);
		} else {
			Compound c = new Compound("");
			c.d_ops.add(op);
			push(md, c);
		}
	}

	private static void push(MerlinData md, Compound c) {
		synchronized (s_histories) {
			History h = s_histories.computeIfAbsent(md, k -> new History());
			h.d_undo.push(c);
			h.d_redo.clear();
		}
		fireChanged();
	}

	/** The name of the entry Undo would revert, or null when there is none. */
	public static String getUndoName(MerlinData md) {
		return peekName(md, true);
	}

	/** The name of the entry Redo would apply, or null when there is none. */
	public static String getRedoName(MerlinData md) {
		return peekName(md, false);
	}

	private static String peekName(MerlinData md, boolean undo) {
		synchronized (s_histories) {
			History h = s_histories.get(md);
			Compound c = h == null ? null : (undo ? h.d_undo.peek() : h.d_redo.peek());
			return c == null ? null : c.d_name;
		}
	}

	/** Reverts md's last entry; returns false when there is nothing to undo. */
	public static boolean undo(MerlinData md) {
		return step(md, true);
	}

	/** Applies md's last undone entry again; returns false when there is nothing to redo. */
	public static boolean redo(MerlinData md) {
		return step(md, false);
	}

	private static boolean step(MerlinData md, boolean undo) {
		md.beginWrite();
		try {
			History h;
			Compound c;
			synchronized (s_histories) {
				h = s_histories.get(md);
				c = h == null ? null : (undo ? h.d_undo.poll() : h.d_redo.poll());
			}
			if (c == null)
				return false;
			Compound inv = (Compound)c.perform(md.selection);
			synchronized (s_histories) {
				(undo ? h.d_redo : h.d_undo).push(inv);
			}
		} finally {
			md.endWrite();
		}
		fireChanged();
		return true;
	}

	/** Forgets md's history. */
	public static void clear(MerlinData md) {
		synchronized (s_histories) {
			s_histories.remove(md);
		}
		fireChanged();
	}

	/** Adds a listener run after each change of any history. */
	public static void addListener(Runnable l) {
		s_listeners.add(l);
	}

	private static void fireChanged() {
		for (Runnable l : s_listeners)
			l.run();
	}
}
