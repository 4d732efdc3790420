package inferno.geom;

import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import thunderheadeng.geometry.IParametric3D;

/** What an occupant steers along this step: the curve to its seek point, its walls and its transient path filter. */
public class SeekCurve {
	public final IParametric3D curve;
	public final WallSlider wallSlider;
	public final Predicate<PathChange> transientPathFilter;
	/** Whether the occupant is seeking (heading for the point) rather than only turning to it. */
	public final boolean seeking;

	public SeekCurve(IParametric3D curve, WallSlider wallSlider, Predicate<PathChange> transientPathFilter, boolean seeking) {
		this.curve = curve;
		this.wallSlider = wallSlider;
		this.transientPathFilter = transientPathFilter;
		this.seeking = seeking;
	}
}
