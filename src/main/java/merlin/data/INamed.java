package merlin.data;

/** An object with a user-visible name. */
public interface INamed {
	/** The name. */
	String getName();

	/** Renames the object. */
	void setName(String name);
}
