package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

/**
 * The debug values sink used while no debug view is open: values given are thrown away.
 */
public class NullProps implements IProps, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean isNull() {
		return true;
	}

	/** Keeps nothing. */
	@Override
	public void setDbg(Occupant occ, String key, Object value) {
		// nothing is kept: no debug view is open to show it
	}

	/** Keeps nothing (value is never called). */
	@Override
	public void setDbgFunc(Occupant occ, String key, Supplier<?> value) {
		// nothing is kept, and the value is not worked out
	}

	/** @return null: nothing is kept */
	@Override
	public Serializable getDbgObj(Occupant occ, String key) {
		return null;
	}
}
