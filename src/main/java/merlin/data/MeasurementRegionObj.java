package merlin.data;

/** A measurement region where the simulator records density. */
public class MeasurementRegionObj extends NamedObj {
	static final long serialVersionUID = 1L;

	/** A new MeasurementRegionObj called {@code name}. */
	public MeasurementRegionObj(String name) {
		super(name);
	}
}
