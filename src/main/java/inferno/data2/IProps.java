package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

/** Debug values the simulator attaches to occupants for its debug views. */
public interface IProps {
	/** Whether values are thrown away (nobody looks at them). */
	boolean isNull();

	/** Attaches a value to the occupant under key (null removes it). */
	void setDbg(Occupant occ, String key, Object value);

	/** Attaches a value computed only when read. */
	void setDbgFunc(Occupant occ, String key, Supplier<?> value);

	/** The value attached to the occupant under key, or null. */
	Serializable getDbgObj(Occupant occ, String key);
}
