package thunderheadeng.util;

import java.io.Serializable;
import java.util.LinkedHashMap;

/** Values of properties, keyed by each property's key; an unset property reads as its default. */
public class PropertySet implements IPropertySet, Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private LinkedHashMap<Object, Object> d_vals = new LinkedHashMap<>();

	/** Sets the value of {@code prop}. */
	@Override
	public <T> void set(IPropertySet.Prop<T> prop, T value) {
		d_vals.put(prop.key, value);
	}

	/** The value of {@code prop}, or its default when unset. */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(IPropertySet.Prop<T> prop) {
		return d_vals.containsKey(prop.key) ? (T) d_vals.get(prop.key) : prop.defVal;
	}

	/** Whether {@code prop} has been set. */
	public boolean isSet(IPropertySet.Prop<?> prop) {
		return d_vals.containsKey(prop.key);
	}

	/** A copy holding the same values. */
	@Override
	@SuppressWarnings("unchecked")
	public PropertySet clone() {
		try {
			PropertySet c = (PropertySet) super.clone();
			c.d_vals = (LinkedHashMap<Object, Object>) d_vals.clone();
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
