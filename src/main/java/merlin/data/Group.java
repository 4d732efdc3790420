package merlin.data;

import java.util.function.Predicate;

import thunderheadeng.util.TypeFilter;

/** A composite of the model's elements of given types, with sub-groups of the same kind. */
public class Group<T extends ICompElement> extends Composite<T> {
	static final long serialVersionUID = 1L;

	private final TypeFilter<ICompElement> d_filter;

	/** A group taking instances of {@code types}. */
	public Group(String name, Class<?>... types) {
		super(name);
		d_filter = new TypeFilter<>(types);
	}

	private Group(String name, TypeFilter<ICompElement> filter) {
		super(name);
		d_filter = filter;
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return d_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new Group<T>(name, d_filter);
	}
}
