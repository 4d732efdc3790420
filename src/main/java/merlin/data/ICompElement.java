package merlin.data;

/** A named element that can sit in a {@link Composite}, which it knows as its parent. */
public interface ICompElement extends INamed {
	/** The composite holding this element, or null at the top. */
	Composite<?> getParent();

	/** Called by the composite that takes or releases this element. */
	void setParent(Composite<?> parent);
}
