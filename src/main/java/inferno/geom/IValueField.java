package inferno.geom;

import inferno.data2.TriPoint;

/** A value given at every point of the navigation mesh. */
public interface IValueField<T> {
	T getValue(TriPoint tp);
}
