package inferno.geom;

import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.function.Predicate;

import thunderheadeng.geometry.IParametric3D;

/**
 * Where an occupant heads this step: the curve from it to its seek point, what it slides along at
 * walls, the path filter of its current path and whether it is still under way.
 */
public class SeekCurve implements Serializable {
	private static final long serialVersionUID = 1L;

	public final IParametric3D curve;
	public final WallSlider wallSlider;
	public final Predicate<PathChange> transientPathFilter;
	public final boolean seeking;

	public SeekCurve(IParametric3D curve, WallSlider wallSlider, Predicate<PathChange> transientPathFilter, boolean seeking) {
		this.curve = curve;
		this.wallSlider = wallSlider;
		this.transientPathFilter = transientPathFilter;
		this.seeking = seeking;
	}
}
