package thunderheadeng.util;

import java.io.Serializable;

/**
 * An object that holds values under typed property keys.
 */
public interface IPropertySet {

	/** Sets the value of prop. */
	<T> void set(Prop<T> prop, T value);

	/** The value of prop, or its default when unset. */
	<T> T get(Prop<T> prop);

	/**
	 * A typed property: the key its value is stored under and the value it has when not set.
	 */
	public static class Prop<T> implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The key the value is stored under. */
		public final Object key;
		/** The value when none is set. */
		public final T defVal;

		public Prop(Object key, T defVal) {
			this.key = key;
			this.defVal = defVal;
		}
	}
}
