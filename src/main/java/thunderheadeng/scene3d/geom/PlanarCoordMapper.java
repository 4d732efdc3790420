package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Maps points of a plane to texture coordinates: the texture starts at an origin and repeats at
 * the size a function gives for the material.
 */
public class PlanarCoordMapper implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Function<IMaterial, Point2d> d_texSize;
	private final Point3d d_origin;

	/** A mapper with the texture size function (serializable if the mapper is saved) and origin. */
	public PlanarCoordMapper(Function<IMaterial, Point2d> texSize, Point3d origin) {
		d_texSize = texSize;
		d_origin = new Point3d(origin);
	}
}
