package merlin.data;

/** A named piece of JSON text handed to the simulator as is. */
public class JsonObj extends NamedObj implements IGetJson {
	static final long serialVersionUID = 1L;

	private String d_json;

	/** A JSON object called {@code name} holding {@code json}. */
	public JsonObj(String name, String json) {
		super(name);
		d_json = json;
	}

	@Override
	public String getJson() {
		return d_json;
	}
}
