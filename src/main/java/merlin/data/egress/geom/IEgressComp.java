package merlin.data.egress.geom;

import merlin.data.ICompElement;

/** A piece of a floor's walkable geometry: a room or a door. */
public interface IEgressComp extends ICompElement {
}
