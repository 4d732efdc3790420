package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * Path planning over the navigation mesh: A* from triangle to triangle across edges a body of the
 * given radius fits through and the path filter allows, then string pulling (the funnel algorithm)
 * through the crossed edges, shortened by the radius at walls.
 */
public final class PathGen {
	private PathGen() {
	}

	/** What a search looks for. Goals are equal by value (they key memo tables). */
	public interface IPathGoal {
		/** Non-null (the goal's own description of what was reached) when the step reaches the goal. */
		Object testReached(PathChange c);

		/** A lower bound on the distance from pt to the goal, given the edges shortened for the body radius. */
		double getMinDistance(Mesh.SplitEdge[] sedges, Point3d pt);
	}

	/** A point to reach; reached on entering its triangle. */
	public static class PointGoal implements IPathGoal, Serializable {
		private static final long serialVersionUID = 1L;
		private final ITpSource d_src;

		public PointGoal(ITpSource src) {
			d_src = src;
		}

		public PointGoal(TriPoint tp) {
			this(new ITpSource.ConstTpSource(tp));
		}

		public TriPoint getTriPoint() {
			return d_src.getTriPoint();
		}

		@Override
		public Object testReached(PathChange c) {
			TriPoint tp = getTriPoint();
			return c.tri != null && c.tri == tp.tri ? tp : null;
		}

		@Override
		public double getMinDistance(Mesh.SplitEdge[] sedges, Point3d pt) {
			return pt.distance(getTriPoint().p);
		}

		private boolean isConst() {
			return d_src instanceof ITpSource.ConstTpSource;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof PointGoal))
				return false;
			PointGoal g = (PointGoal) o;
			return g.d_src == d_src || (isConst() && g.isConst() && getTriPoint().equals(g.getTriPoint()));
		}

		@Override
		public int hashCode() {
			return isConst() ? getTriPoint().hashCode() : System.identityHashCode(d_src);
		}
	}

	/** Edges to reach; reached on crossing one of them. */
	private static class EdgesGoal implements IPathGoal, Serializable {
		private static final long serialVersionUID = 1L;
		private final Set<WingedEdge> d_edges;

		EdgesGoal(Set<WingedEdge> edges) {
			d_edges = edges;
		}

		@Override
		public Object testReached(PathChange c) {
			return c.edge != null && d_edges.contains(c.edge) ? c.edge : null;
		}

		@Override
		public double getMinDistance(Mesh.SplitEdge[] sedges, Point3d pt) {
			double d = Double.MAX_VALUE;
			for (WingedEdge e : d_edges)
				d = Math.min(d, pt.distance(nearest(sedges[e.id].a, sedges[e.id].b, pt)));
			return d;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof EdgesGoal && ((EdgesGoal) o).d_edges.equals(d_edges);
		}

		@Override
		public int hashCode() {
			return d_edges.hashCode();
		}
	}

	/** One edge to reach. */
	public static class EdgeGoal extends EdgesGoal {
		private static final long serialVersionUID = 1L;
		public final WingedEdge edge;

		public EdgeGoal(WingedEdge edge) {
			super(Collections.singleton(edge));
			this.edge = edge;
		}
	}

	/** A goal of reaching any of the edges. */
	public static IPathGoal newEdgeGoal(Set<WingedEdge> edges) {
		return edges.size() == 1 ? new EdgeGoal(edges.iterator().next()) : new EdgesGoal(new LinkedHashSet<>(edges));
	}

	/** The outcome of a search. */
	public interface IAStarResult {
	}

	/** No path: the goal cannot be reached, or not within the distance allowed. */
	public static class AStarFailure implements IAStarResult {
	}

	/** A path: the search node reaching the goal, and what the goal said it reached. */
	public static class AStarSuccess implements IAStarResult {
		public final MTSearchNode node;
		public final Object goalReached;

		AStarSuccess(MTSearchNode node, Object goalReached) {
			this.node = node;
			this.goalReached = goalReached;
		}
	}

	/** A search node: the triangle entered (null past an exit) across an edge, at a point on it. */
	public static class MTSearchNode {
		public final MTSearchNode parent;
		public final Tri tri;
		public final WingedEdge edge;
		public final Point3d pt;
		final double g;
		double f;
		Object reached;

		MTSearchNode(MTSearchNode parent, Tri tri, WingedEdge edge, Point3d pt, double g) {
			this.parent = parent;
			this.tri = tri;
			this.edge = edge;
			this.pt = pt;
			this.g = g;
		}

		public Tri destTri() {
			return tri;
		}
	}

	/**
	 * A* from startPt in start to the goal. With startEdge, the search begins on that edge instead, in the
	 * triangles on both its sides (the filter sees those as PATH_BEGIN steps). An elevator's transport edge
	 * (a ride) is crossed on the way to the goal only by such searches from an edge (a door's estimate of
	 * the way on); an occupant's own path may end at it, the car then carries the occupant. Edges too narrow for radius,
	 * steps the filter rejects and triangles triFilter (if not null) rejects are not taken; searches longer
	 * than abortDist fail.
	 */
	public static IAStarResult getPathAStarDetailed(Mesh mesh, Tri start, WingedEdge startEdge, Predicate<Tri> triFilter,
			Point3d startPt, IPathGoal goal, double radius, double abortDist, Predicate<PathChange> filter) {
		Mesh.SplitEdge[] sedges = mesh.getShortenedEdges(radius);
		PriorityQueue<MTSearchNode> open = new PriorityQueue<>((a, b) -> Double.compare(a.f, b.f));
		Map<Long, Double> best = new HashMap<>();
		PathChange pc = new PathChange();
		List<Tri> seeds = new ArrayList<>();
		if (startEdge == null)
			seeds.add(start);
		else {
			seeds.add(startEdge.t1);
			seeds.add(startEdge.t2);
		}
		for (Tri t : seeds) {
			if (t == null || (triFilter != null && !triFilter.test(t)))
				continue;
			MTSearchNode n = new MTSearchNode(null, t, startEdge, startPt, 0);
			pc.set(t, null, n);
			if (!filter.test(pc))
				continue;
			push(open, n, goal.testReached(pc), goal, sedges);
		}
		while (!open.isEmpty()) {
			MTSearchNode n = open.poll();
			if (n.f > abortDist)
				return new AStarFailure();
			if (n.reached != null)
				return new AStarSuccess(n, n.reached);
			long key = key(n);
			if (best.containsKey(key) && best.get(key) <= n.g)
				continue;
			best.put(key, n.g);
			List<WingedEdge> out = new ArrayList<>(mesh.getTransportEdges(n.tri));
			for (WingedEdgeUse eu : n.tri.eu)
				out.add(eu.wedge);
			for (WingedEdge e : out) {
				Tri adj = e.getAdjTri(n.tri);
				Mesh.SplitEdge se = sedges[e.id];
				if (e == n.edge || (adj == null && !e.isExit()) || !se.ok || (adj != null && triFilter != null && !triFilter.test(adj)))
					continue;
				Point3d pt = nearest(se.a, se.b, n.pt);
				MTSearchNode c = new MTSearchNode(n, adj, e, pt, n.g + n.pt.distance(pt));
				pc.set(adj, e, c);
				if (!filter.test(pc))
					continue;
				Object reached = goal.testReached(pc);
				if (reached != null || adj != null && (startEdge != null || !e.data.transport))
					push(open, c, reached, goal, sedges);
			}
		}
		return new AStarFailure();
	}

	private static long key(MTSearchNode n) {
		return (n.edge == null ? -1L : n.edge.id) * (1L << 32) + n.tri.id;
	}

	private static void push(PriorityQueue<MTSearchNode> open, MTSearchNode n, Object reached, IPathGoal goal, Mesh.SplitEdge[] sedges) {
		n.reached = reached;
		if (reached instanceof TriPoint) {
			MTSearchNode end = new MTSearchNode(n.parent, n.tri, n.edge, n.pt, n.g + n.pt.distance(((TriPoint) reached).p));
			end.reached = reached;
			end.f = end.g;
			open.add(end);
			return;
		}
		n.f = n.g + (reached != null ? 0 : goal.getMinDistance(sedges, n.pt));
		open.add(n);
	}

	/** A* then string pulling: the path's points and the edges it crosses, or null if there is no path. */
	public static Pair<List<TriPoint>, List<TriEdge>> getPath(Mesh mesh, Tri start, WingedEdge startEdge, Predicate<Tri> triFilter,
			Point3d startPt, IPathGoal goal, double radius, double abortDist, Predicate<PathChange> filter) {
		IAStarResult res = getPathAStarDetailed(mesh, start, startEdge, triFilter, startPt, goal, radius, abortDist, filter);
		return res instanceof AStarSuccess ? getPath(mesh, start, startPt, goal, radius, (AStarSuccess) res) : null;
	}

	/** String pulls a search result from startPt; null for a null result. */
	public static Pair<List<TriPoint>, List<TriEdge>> getPath(Mesh mesh, Tri start, Point3d startPt, IPathGoal goal, double radius,
			AStarSuccess res) {
		if (res == null)
			return null;
		List<TriEdge> edges = getPathEdgePoints(res.node);
		List<TriEdge> portals = edges;
		Tri first = start;
		if (!edges.isEmpty() && firstNode(res.node).edge != null) {
			first = edges.get(0).tri;
			portals = edges.subList(1, edges.size());
		}
		List<TriPoint> pts = pull(mesh, new TriPoint(first, new Point3d(startPt)), portals, res.goalReached, radius);
		return new Pair<>(pts, edges);
	}

	private static MTSearchNode firstNode(MTSearchNode n) {
		while (n.parent != null)
			n = n.parent;
		return n;
	}

	/** The edges a search result crosses, from the start (a start edge first, if the search began on one). */
	public static List<TriEdge> getPathEdgePoints(MTSearchNode node) {
		List<TriEdge> res = new ArrayList<>();
		for (MTSearchNode n = node; n != null; n = n.parent)
			if (n.edge != null)
				res.add(new TriEdge(n.tri, n.edge));
		Collections.reverse(res);
		return res;
	}

	/**
	 * String pulls through edges whose first is the start edge: the path's start slides along that edge,
	 * and its end along the last edge unless the goal reached is a point. Null if longer than maxDist.
	 */
	public static List<TriPoint> stringPullSlidingEndPoints(Mesh mesh, List<TriEdge> edges, IPathGoal goal, Object goalReached,
			double radius, double maxDist) {
		List<TriPoint> pts = pull(mesh, null, edges, goalReached, radius);
		return getPathLength(pts) > maxDist ? null : pts;
	}

	/** The funnel through the edges from start (null: sliding along the first edge) to the goal reached. */
	private static List<TriPoint> pull(Mesh mesh, TriPoint start, List<TriEdge> edges, Object goalReached, double radius) {
		Mesh.SplitEdge[] sedges = mesh.getShortenedEdges(radius);
		boolean slideEnd = !(goalReached instanceof TriPoint);
		List<TriEdge> portals = new ArrayList<>(edges);
		TriEdge firstEdge = start == null ? portals.remove(0) : null;
		TriEdge lastEdge = slideEnd && !portals.isEmpty() ? portals.remove(portals.size() - 1) : null;
		TriPoint s = start, e = slideEnd ? null : (TriPoint) goalReached;
		if (firstEdge != null)
			s = new TriPoint(firstEdge.tri, mid(sedges[firstEdge.edge.id]));
		if (slideEnd) {
			TriEdge le = lastEdge != null ? lastEdge : firstEdge;
			e = new TriPoint(src(le), lastEdge != null ? mid(sedges[le.edge.id]) : s.p);
		}
		List<TriPoint> pts = null;
		for (int it = 0; it < 6; it++) {
			pts = funnel(s, portals, e, sedges);
			boolean moved = false;
			if (firstEdge != null) {
				Mesh.SplitEdge se = sedges[firstEdge.edge.id];
				Point3d p = nearest(se.a, se.b, pts.get(1).p);
				moved |= p.distance(s.p) > 1e-9;
				s = new TriPoint(s.tri, p);
			}
			if (slideEnd) {
				Mesh.SplitEdge se = sedges[(lastEdge != null ? lastEdge : firstEdge).edge.id];
				Point3d p = nearest(se.a, se.b, pts.get(pts.size() - 2).p);
				moved |= p.distance(e.p) > 1e-9;
				e = new TriPoint(e.tri, p);
			}
			if (!moved)
				break;
		}
		return funnel(s, portals, e, sedges);
	}

	/** The triangle a crossing leaves. */
	private static Tri src(TriEdge te) {
		return te.tri == null ? te.edge.t1 : te.edge.getAdjTri(te.tri);
	}

	private static Point3d mid(Mesh.SplitEdge se) {
		Point3d m = new Point3d();
		m.interpolate(se.a, se.b, 0.5);
		return m;
	}

	/** Simple stupid funnel algorithm over the shortened portals, seen from above. */
	private static List<TriPoint> funnel(TriPoint s, List<TriEdge> portals, TriPoint e, Mesh.SplitEdge[] sedges) {
		int n = portals.size() + 2;
		Point3d[] left = new Point3d[n], right = new Point3d[n];
		Tri[] tris = new Tri[n];
		left[0] = right[0] = s.p;
		tris[0] = s.tri;
		for (int i = 0; i < portals.size(); i++) {
			TriEdge te = portals.get(i);
			Tri from = src(te);
			Mesh.SplitEdge se = sedges[te.edge.id];
			Point3d l = te.edge.base.n2.p;
			for (int k = 0; k < 3; k++)
				if (from.eu[k].wedge == te.edge)
					l = from.v[(k + 1) % 3].p;
			boolean aLeft = se.a.distance(l) <= se.b.distance(l);
			left[i + 1] = aLeft ? se.a : se.b;
			right[i + 1] = aLeft ? se.b : se.a;
			tris[i + 1] = te.tri != null ? te.tri : from;
		}
		left[n - 1] = right[n - 1] = e.p;
		tris[n - 1] = e.tri;
		List<TriPoint> pts = new ArrayList<>();
		pts.add(s);
		Point3d apex = s.p, pl = s.p, pr = s.p;
		int li = 0, ri = 0;
		for (int i = 1; i < n; i++) {
			if (Mesh.side(apex, pr, right[i]) >= 0) {
				if (apex.equals(pr) || Mesh.side(apex, pl, right[i]) < 0) {
					pr = right[i];
					ri = i;
				} else {
					add(pts, new TriPoint(tris[li], pl));
					apex = pl;
					pr = pl;
					ri = i = li;
					continue;
				}
			}
			if (Mesh.side(apex, pl, left[i]) <= 0) {
				if (apex.equals(pl) || Mesh.side(apex, pr, left[i]) > 0) {
					pl = left[i];
					li = i;
				} else {
					add(pts, new TriPoint(tris[ri], pr));
					apex = pr;
					pl = pr;
					li = i = ri;
					continue;
				}
			}
		}
		add(pts, e);
		if (pts.size() == 1)
			pts.add(e);
		return pts;
	}

	private static void add(List<TriPoint> pts, TriPoint tp) {
		if (!pts.get(pts.size() - 1).p.equals(tp.p))
			pts.add(tp);
	}

	/** The point of segment ab nearest p. */
	static Point3d nearest(Point3d a, Point3d b, Point3d p) {
		return Inter.nearPointOnLineSeg(p, a, b);
	}

	/** The sum of the distances between consecutive points. */
	public static double getPathLength(List<TriPoint> pts) {
		double d = 0;
		for (int i = 1; i < pts.size(); i++)
			d += pts.get(i - 1).p.distance(pts.get(i).p);
		return d;
	}

	/**
	 * From point ix of the path, the furthest later point seen in a straight line from it (every
	 * point between can be skipped), but never past a door's seek (it must be reached to cross the
	 * door); -1 if ix is the last point. With fuzzy, a partial path's estimated tail counts.
	 */
	public static int prunePoints(KB kb, IPath path, int ix, boolean fuzzy) {
		int n = path.getNumPoints(fuzzy);
		if (ix >= n - 1)
			return -1;
		TriPoint a = path.pointAt(ix).getSeekPt();
		int j = ix + 1;
		while (j + 1 < n && !(path.pointAt(j) instanceof DoorSeek)) {
			TriPoint b = path.pointAt(j + 1).getSeekPt();
			if (kb.getMesh().isPathObstructed(a.tri, a.p, b.tri, b.p, 0, Filters.acceptAll()))
				break;
			j++;
		}
		return j;
	}

	/** The path with the points line of sight lets it skip left out; null if fewer than two points are left. */
	public static IPath getPrunedPath(KB kb, IPath path, boolean fuzzy) {
		ArrayList<IPathSeek> kept = new ArrayList<>();
		for (int ix = 0; ix >= 0; ix = prunePoints(kb, path, ix, fuzzy))
			kept.add(path.pointAt(ix));
		return kept.size() < 2 ? null : new Path(kept);
	}
}
