package inferno.sim.path;

import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;

/** Filters on path search steps, made from edge and triangle filters; equal parts give equal filters. */
public final class PathFilters {
	private PathFilters() {
	}

	/** Lets a step through when its edge (if any) passes {@code edges}. */
	public static Predicate<PathChange> filterEdges(Predicate<WingedEdge> edges) {
		return new Steps(Filters.acceptAll(), edges);
	}

	/** Lets a step through when its triangle (if any) passes {@code tris} and its edge (if any) passes {@code edges}. */
	public static Predicate<PathChange> filter(Predicate<Tri> tris, Predicate<WingedEdge> edges) {
		return new Steps(tris, edges);
	}

	private record Steps(Predicate<Tri> tris, Predicate<WingedEdge> edges) implements Predicate<PathChange>, Serializable {
		@Override
		public boolean test(PathChange c) {
			return (c.edge == null || edges.test(c.edge)) && (c.tri == null || tris.test(c.tri));
		}
	}
}
