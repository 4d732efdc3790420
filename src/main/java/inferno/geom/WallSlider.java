package inferno.geom;

import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * What an occupant treats as walls while it steers: every boundary, and every edge its path filter
 * refuses to cross.
 */
public class WallSlider implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The edges this filter refuses act as walls while steering.
	 */
	private final Predicate<PathChange> d_filter;

	/** @param filter the path changes the occupant may make; the edges it refuses are walls */
	public WallSlider(Predicate<PathChange> filter) {
		d_filter = filter;
	}

	/** A slider that also refuses the edges f rejects. */
	public WallSlider tweak(Predicate<WingedEdge> f) {
		Predicate<PathChange> edges = PathFilters.filterEdges(f);
		// The intersection cast makes the lambda serializable, so the slider survives snapshots.
		// Each tweak only narrows the filter, and this slider is left unchanged.
		return new WallSlider((Predicate<PathChange> & Serializable) c -> d_filter.test(c) && edges.test(c));
	}

	/** The path changes the occupant may make. */
	public Predicate<PathChange> getEdgeFilter() {
		return d_filter;
	}
}
