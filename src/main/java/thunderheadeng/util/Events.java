package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A batch of change notices: the objects a change concerns.
 */
public class Events {
	private final List<Object> d_objs;

	/** Notices about objs. */
	public Events(Collection<?> objs) {
		d_objs = Collections.unmodifiableList(new ArrayList<>(objs));
	}

	/** The objects concerned. */
	public List<Object> getObjects() {
		return d_objs;
	}
}
