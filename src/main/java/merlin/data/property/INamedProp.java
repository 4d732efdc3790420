package merlin.data.property;

/**
 * A property with a name to show the user.
 */
public interface INamedProp {
	/** The name shown for the property. */
	String getDisplayName();
}
