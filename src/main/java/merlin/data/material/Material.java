package merlin.data.material;

import java.io.Serializable;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;

/**
 * A surface material whose texture covers width by height.
 */
public class Material implements IMaterial, Serializable {
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_width, d_height;

	/** A material with the given texture size. */
	public Material(UnitDouble width, UnitDouble height) {
		d_width = width;
		d_height = height;
	}

	/** The texture width. */
	public UnitDouble getWidth() {
		return d_width;
	}

	/** The texture height. */
	public UnitDouble getHeight() {
		return d_height;
	}
}
