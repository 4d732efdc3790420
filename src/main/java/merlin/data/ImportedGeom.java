package merlin.data;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.geom.DisplayGeom;

/** Geometry imported for display. */
public class ImportedGeom extends NamedObj {
	static final long serialVersionUID = 1L;

	private DisplayGeom d_geom;

	/** A new ImportedGeom called {@code name}, with no triangles. */
	public ImportedGeom(String name) {
		this(name, new DisplayGeom(new Point3d[0], new int[0]));
	}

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
