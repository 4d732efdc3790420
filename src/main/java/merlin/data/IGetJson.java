package merlin.data;

/** An object that describes itself as a JSON text for the simulator. */
public interface IGetJson {
	/** The object as JSON text. */
	String getJson();
}
