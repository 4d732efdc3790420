package merlin.data;

/** An object whose state can be saved (for undo) and put back. */
public interface IRestorable {
	/** Makes this object's state that of the given snapshot. */
	void restoreFrom(Object obj);

	/** A snapshot of the current state for {@link #restoreFrom(Object)}. */
	Object getRestoreObj();
}
