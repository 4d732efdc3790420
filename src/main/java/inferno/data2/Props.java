/*
 * Keeps debug values per occupant id and key as suppliers that run only when read; setDbg wraps a
 * plain value and passes it to setDbgFunc, and a null value removes the key.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Debug values kept per occupant id and key. */
public class Props implements IProps, Serializable {
	private static final long serialVersionUID = 1L;

	/** Not saved in snapshots: debug values are rebuilt each step. */
	private transient Map<Integer, Map<String, Supplier<?>>> d_vals;

	private Map<Integer, Map<String, Supplier<?>>> vals() {
		if (d_vals == null)
			d_vals = new HashMap<>();
		return d_vals;
	}

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public void setDbg(Occupant occ, String key, Object value) {
		setDbgFunc(occ, key, value == null ? null : () -> value);
	}

	@Override
	public synchronized void setDbgFunc(Occupant occ, String key, Supplier<?> value) {
		// For an id with no values, getOrDefault yields a throwaway map, so the removal does
		// nothing and no empty entry is stored.
		if (value == null)
			vals().getOrDefault(occ.id, new HashMap<>()).remove(key);
		else
			vals().computeIfAbsent(occ.id, k -> new HashMap<>()).put(key, value);
	}

	@Override
	public synchronized Serializable getDbgObj(Occupant occ, String key) {
		Supplier<?> s = vals().getOrDefault(occ.id, Map.of()).get(key);
		// The supplier runs at read time, so the value reflects state then; a result that is not
		// Serializable makes this cast throw ClassCastException.
		return s == null ? null : (Serializable) s.get();
	}
}
