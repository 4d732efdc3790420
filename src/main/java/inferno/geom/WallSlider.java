package inferno.geom;

import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * What an occupant treats as walls while steering (it slides along them): boundary edges, and the
 * edges its filter rejects.
 */
public class WallSlider implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Predicate<PathChange> d_filter;

	public WallSlider(Predicate<PathChange> filter) {
		d_filter = filter;
	}

	/** The steps the occupant may take; edges it rejects are walls. */
	public Predicate<PathChange> getEdgeFilter() {
		return d_filter;
	}

	/** A slider that also treats the edges edges rejects as walls. */
	public WallSlider tweak(Predicate<WingedEdge> edges) {
		return new WallSlider(PathFilters.and(d_filter, PathFilters.filterEdges(edges)));
	}
}
