package merlin.data;

/** Gives names for new objects of one kind. */
public interface INameGenerator {
	/** The next name. */
	String newName();
}
