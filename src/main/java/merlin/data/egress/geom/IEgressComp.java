package merlin.data.egress.geom;

import merlin.data.ICompElement;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/** A piece of a floor's walkable geometry: a room or a door. */
public interface IEgressComp extends ICompElement, IDisplayableGeomSrc {
	/** Moves the geometry by the transform. */
	void transform(TransformInfo info);
}
