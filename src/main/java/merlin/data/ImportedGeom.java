package merlin.data;

import thunderheadeng.scene3d.geom.DisplayGeom;

/** Geometry imported for display. */
public class ImportedGeom extends NamedObj {
	static final long serialVersionUID = 1L;

	private DisplayGeom d_geom;

	/** A new ImportedGeom called {@code name} showing {@code geom}. */
	public ImportedGeom(String name, DisplayGeom geom) {
		super(name);
		d_geom = geom;
	}

	/** The triangles shown. */
	public DisplayGeom getDisplayGeom() {
		return d_geom;
	}
}
