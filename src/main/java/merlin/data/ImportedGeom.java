package merlin.data;

/** Geometry imported for display. */
public class ImportedGeom extends NamedObj {
	static final long serialVersionUID = 1L;

	/** A new ImportedGeom called {@code name}. */
	public ImportedGeom(String name) {
		super(name);
	}
}
