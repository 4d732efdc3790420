package thunderheadeng.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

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

	/**
	 * The values of c's public static fields holding properties, in declaration order (later
	 * properties may read what earlier ones set).
	 */
	public static List<Prop<?>> getAllDeclaredPublicStaticProps(Class<?> c) {
		List<Prop<?>> res = new ArrayList<>();
		for (Field f : c.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isPublic(m) && Modifier.isStatic(m) && Prop.class.isAssignableFrom(f.getType())) {
				try {
					Object v = f.get(null);
					if (v != null)
						res.add((Prop<?>) v);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return res;
	}
}
