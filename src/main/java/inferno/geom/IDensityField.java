package inferno.geom;

import inferno.data2.ANode;
import inferno.sim.KB;

/** The occupant density over a node of the navigation mesh, brought up to date on request. */
public interface IDensityField {
	/** Recomputes the field of node from where kb's occupants are now. */
	void update(KB kb, ANode node);
}
