package thunderheadeng.util;

/**
 * Told of changes.
 */
public interface IEventObserver {
	/** Called after a change; events may be null when the change concerns nothing in particular. */
	void update(Events events);
}
