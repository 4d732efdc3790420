package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.AABox;

/**
 * A model object with geometry to show and search.
 */
public interface IDisplayableGeomSrc {
	/** The box around its geometry. */
	AABox getBounds();
}
