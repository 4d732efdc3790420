package inferno.data2;

import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * The navigation mesh: triangles joined by winged edges, each triangle in a room node, door edges
 * joining rooms (or leaving the model at exits). Built by {@link MeshBuilder}; read-only afterwards, so
 * its queries may run on several threads.
 */
public class Mesh implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Distance under which two points are one (m). */
	public static final double TOL = 1e-6;

	/** A mesh vertex. {@code wall} is set when it touches a boundary edge. */
	public static class Vert implements Serializable {
		private static final long serialVersionUID = 1L;
		public final int id;
		public final Point3d p;
		public boolean wall;

		public Vert(int id, Point3d p) {
			this.id = id;
			this.p = p;
		}
	}

	/** An edge shortened by a body radius at the ends that touch walls; {@code ok} false if nothing is left. */
	public static class SplitEdge implements Serializable {
		private static final long serialVersionUID = 1L;
		public final WingedEdge edge;
		public final Point3d a, b;
		public final boolean ok;

		SplitEdge(WingedEdge edge, Point3d a, Point3d b, boolean ok) {
			this.edge = edge;
			this.a = a;
			this.b = b;
			this.ok = ok;
		}
	}

	/** Where a walk along a vector through the mesh ended: the last triangle entered and where, and the end point. */
	public static class EdgeCrossing {
		public final TriPoint enterLoc;
		public final Point3d destPt;

		EdgeCrossing(TriPoint enterLoc, Point3d destPt) {
			this.enterLoc = enterLoc;
			this.destPt = destPt;
		}
	}

	/** Thrown when a walk through the mesh cannot find its way (degenerate triangles, a point off the mesh). */
	public static class CrossedEdgesException extends Exception {
		private static final long serialVersionUID = 1L;

		CrossedEdgesException(String msg) {
			super(msg);
		}
	}

	private final Vert[] d_verts;
	private final WingedEdge[] d_edges;
	private final Tri[] d_tris;
	/** Per edge: the ends of the run it is part of (the whole door for door edges) and whether they touch walls. */
	private final Vert[] d_runA, d_runB;
	private final double d_dtModified;

	/**
	 * Transient caches come back null after deserialisation and are rebuilt on first use.
	 */
	private transient Map<Long, List<Tri>> d_grid;
	private transient Map<Double, SplitEdge[]> d_shortened;
	/**
	 * The lookup grid's cell side, in metres.
	 */
	private static final double CELL = 2.0;

	Mesh(Vert[] verts, WingedEdge[] edges, Tri[] tris, Vert[] runA, Vert[] runB) {
		d_verts = verts;
		d_edges = edges;
		d_tris = tris;
		d_runA = runA;
		d_runB = runB;
		d_dtModified = 0;
		// Planes are computed once here, which relies on the mesh not changing after it is built.
		for (Tri t : tris)
			t.plane = new Plane3d(true, t.v[0].p, t.v[1].p, t.v[2].p);
	}

	// ---- elevators
	private transient Map<Tri, List<WingedEdge>> d_transport;

	/** The virtual transport edges leaving t (from an elevator car to its target level's car). */
	public synchronized List<WingedEdge> getTransportEdges(Tri t) {
		// Built once under the lock; a transport edge is filed under its t1 triangle, the one it
		// leaves.
		if (d_transport == null) {
			d_transport = new HashMap<>();
			for (WingedEdge e : d_edges)
				if (e.data.transport)
					d_transport.computeIfAbsent(e.t1, k -> new ArrayList<>()).add(e);
		}
		return d_transport.getOrDefault(t, List.of());
	}

	public Vert[] getVerts() {
		return d_verts;
	}

	public WingedEdge[] getEdges() {
		return d_edges;
	}

	public Tri[] getTris() {
		return d_tris;
	}

	/** The simulation time the mesh last changed (it is built before the run starts). */
	public double dtModified() {
		return d_dtModified;
	}

	/** Twice the signed area of (a, b, p) seen from above: positive when p is left of a→b. */
	public static double side(Point3d a, Point3d b, Point3d p) {
		// For example, a=(0,0), b=(1,0), p=(0,1) gives 1·1 − 0·0 = 1: p lies to the left.
		return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
	}

	private static long cell(double x, double y) {
		// The cell's x index goes in the high 32 bits and y in the low 32. The mask stops a
		// negative y from setting high bits: x=3, y=−1 gives cells 1 and −1, so (1<<32) ^
		// 0xffffffff.
		return (Math.round(Math.floor(x / CELL)) << 32) ^ (Math.round(Math.floor(y / CELL)) & 0xffffffffL);
	}

	private synchronized Map<Long, List<Tri>> grid() {
		if (d_grid == null) {
			d_grid = new HashMap<>();
			for (Tri t : d_tris) {
				double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
				for (Vert v : t.v) {
					x0 = Math.min(x0, v.p.x);
					y0 = Math.min(y0, v.p.y);
					x1 = Math.max(x1, v.p.x);
					y1 = Math.max(y1, v.p.y);
				}
				// A triangle is filed in every cell its bounding box touches, so a lookup reads
				// only p's cell. Keying by cell centres keeps rounding at cell borders from
				// picking the wrong cell.
				for (double x = Math.floor(x0 / CELL) * CELL; x <= x1; x += CELL)
					for (double y = Math.floor(y0 / CELL) * CELL; y <= y1; y += CELL)
						d_grid.computeIfAbsent(cell(x + CELL / 2, y + CELL / 2), k -> new ArrayList<>()).add(t);
			}
		}
		return d_grid;
	}

	/**
	 * The triangle holding p: among those containing it seen from above, the one whose floor is
	 * nearest p's height, within 1 m. Null if p is off the mesh.
	 */
	public Tri getTri(Point3d p) {
		Tri best = null;
		// Starting at 1.0 admits only floors within 1 m of p's height; because of <=, the later of
		// two equally near triangles wins.
		double bestDz = 1.0;
		for (Tri t : grid().getOrDefault(cell(p.x, p.y), List.of())) {
			if (!t.containsExact(p))
				continue;
			double dz = Math.abs(t.zAt(p.x, p.y) - p.z);
			if (dz <= bestDz) {
				best = t;
				bestDz = dz;
			}
		}
		return best;
	}

	// triangles under a measurement region
	/** The triangles whose bounding boxes lie in or meet the search region test. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <T extends ITest> List<Tri> findTris(T test) {
		List<Tri> res = new ArrayList<>();
		for (Tri t : getTris())
			if (test.test(new AABox(t.v[0].p, t.v[1].p, t.v[2].p)) != Containment.OUTSIDE)
				res.add(t);
		return res;
	}

	/** Edges leaving the model: those of the given exit door or room, or all of them for null. */
	public List<WingedEdge> getGoalEdges(ANode n) {
		List<WingedEdge> res = new ArrayList<>();
		for (WingedEdge e : d_edges) {
			// An exit edge belongs to n either as its door (edge data) or as its room (the t1
			// triangle).
			if (e.isExit() && (n == null || e.data.node == n || e.t1.node == n))
				res.add(e);
		}
		return res;
	}

	/** Every edge shortened by r at the ends that touch walls, indexed by edge id. */
	public SplitEdge[] getShortenedEdges(double r) {
		Map<Double, SplitEdge[]> cache;
		// Only the lookup and the store are locked. Two threads may shorten for the same radius at
		// once; their arrays are equal, and the later store wins.
		synchronized (this) {
			if (d_shortened == null)
				d_shortened = new HashMap<>();
			cache = d_shortened;
			SplitEdge[] res = cache.get(r);
			if (res != null)
				return res;
		}
		SplitEdge[] res = new SplitEdge[d_edges.length];
		for (WingedEdge e : d_edges)
			res[e.id] = shorten(e, r);
		synchronized (this) {
			cache.put(r, res);
		}
		return res;
	}

	private SplitEdge shorten(WingedEdge e, double r) {
		Point3d a = d_runA[e.id].p, b = d_runB[e.id].p;
		double len = a.distance(b);
		// Positions along the run are measured from a. For a 2 m run with walls at both ends and
		// r=0.3, lo=0.3 and hi=1.7.
		double lo = d_runA[e.id].wall ? r : 0, hi = len - (d_runB[e.id].wall ? r : 0);
		double s0 = a.distance(e.base.n1.p), s1 = a.distance(e.base.n2.p);
		// The edge's own span is clipped to [lo, hi]; an edge covering 0–0.5 of that run keeps
		// 0.3–0.5.
		double from = Math.max(Math.min(s0, s1), lo), to = Math.min(Math.max(s0, s1), hi);
		// A wall edge is never crossable; TOL lets a span that has shrunk to a point still count.
		boolean ok = !e.isBoundary() && to >= from - TOL;
		if (!ok)
			from = to = (Math.min(s0, s1) + Math.max(s0, s1)) / 2;
		return new SplitEdge(e, at(a, b, len, from), at(a, b, len, to), ok);
	}

	private static Point3d at(Point3d a, Point3d b, double len, double s) {
		Point3d p = new Point3d();
		// A zero-length run maps every s to a.
		p.interpolate(a, b, len == 0 ? 0 : s / len);
		return p;
	}

	/** Whether a body of radius r fits across e: it is not a wall and something is left once shortened by r. */
	public boolean isEdgeTravellable(WingedEdge e, double r) {
		return getShortenedEdges(r)[e.id].ok;
	}

	/**
	 * The part of e's run (the whole door for a door edge) a body of radius r can cross, ends nearer the
	 * walls pulled in by r; null if nothing is left. Element 0 is the end nearer {@code near}.
	 */
	public Point3d[] getEdgeSegment(WingedEdge e, Point3d near, double r) {
		Point3d a = d_runA[e.id].p, b = d_runB[e.id].p;
		double len = a.distance(b);
		double lo = d_runA[e.id].wall ? r : 0, hi = len - (d_runB[e.id].wall ? r : 0);
		if (e.isBoundary() || hi < lo - TOL)
			return null;
		// Ordering by min and max keeps a and b in order when hi is below lo by less than TOL.
		Point3d pa = at(a, b, len, Math.min(lo, hi)), pb = at(a, b, len, Math.max(lo, hi));
		return near != null && near.distance(pb) < near.distance(pa) ? new Point3d[] { pb, pa } : new Point3d[] { pa, pb };
	}

	/**
	 * Walks from p along v (scaled by tMax) through the mesh, crossing edges the filter lets through.
	 * Returns null if the walk crosses no edge (the end stays in tri, or the first edge out stops it); else the
	 * last triangle entered with its entry point, and the end point, or the point where a wall or a rejected
	 * edge stopped the walk.
	 */
	public EdgeCrossing getCrossedEdges(Tri tri, Point3d p, Vector3d v, Predicate<PathChange> filter, double tMax)
			throws CrossedEdgesException {
		// end = p + tMax·v.
		Point3d end = new Point3d(v);
		end.scaleAdd(tMax, p);
		PathChange pc = new PathChange();
		Walk w = walk(tri, p, end, (t, e) -> {
			pc.set(e.getAdjTri(t), e, null);
			return e.getAdjTri(t) != null && filter.test(pc);
		});
		if (w == null)
			throw new CrossedEdgesException("walk from " + p + " to " + end + " lost its way");
		// The walk never left tri: either the end lies in it or the first edge out refused it.
		if (w.tri == tri)
			return null;
		return new EdgeCrossing(new TriPoint(w.tri, w.enter), w.stop);
	}

	/**
	 * Line of sight: whether the straight way from p1 (in t1) to p2 (in t2) leaves the mesh, crosses an
	 * edge the filter rejects, or passes closer than r to a wall.
	 */
	public boolean isPathObstructed(Tri t1, Point3d p1, Tri t2, Point3d p2, double r, Predicate<WingedEdge> crossable) {
		// An end off the mesh counts as obstructed.
		if (t1 == null || t2 == null)
			return true;
		Walk w = walk(t1, p1, p2, (t, e) -> e.getAdjTri(t) != null && crossable.test(e));
		if (w == null || w.blocked != null)
			return true;
		if (r > 0) {
			// Clearance is checked only against edges of the triangles the line passed through.
			for (Tri t : w.visited)
				for (WingedEdgeUse eu : t.eu)
					if ((eu.wedge.isBoundary() || !crossable.test(eu.wedge))
							&& segSegDist2(p1, p2, eu.wedge.base.n1.p, eu.wedge.base.n2.p) < r * r - TOL)
						return true;
		}
		return false;
	}

	// vehicles
	/** Whether the straight way from p (in tri) to q stays on the mesh, or leaves it only through an exit. */
	public boolean isSegmentClear(Tri tri, Point3d p, Point3d q) {
		Walk w = walk(tri, p, q, (t, e) -> e.getAdjTri(t) != null);
		// Being stopped at an exit still counts as clear, since it leads out of the model.
		return w != null && (w.blocked == null || w.blocked.isExit());
	}

	/** Result of a straight walk over the mesh. */
	private static class Walk {
		Tri tri;
		Point3d enter, stop;
		WingedEdge blocked;
		List<Tri> visited = new ArrayList<>();
	}

	/**
	 * Walks the segment a→b from tri. {@code cross.test(tri, edge)} decides whether the walk may go
	 * over an edge out of tri. Returns null when lost.
	 */
	private Walk walk(Tri tri, Point3d a, Point3d b, BiPredicate<Tri, WingedEdge> cross) {
		Walk w = new Walk();
		w.tri = tri;
		w.enter = new Point3d(a);
		WingedEdge from = null;
		// More steps than there are triangles means the walk is going round in circles, so it ends
		// as lost.
		for (int step = 0; step <= d_tris.length + 2; step++) {
			w.visited.add(w.tri);
			if (w.tri.containsExact(b)) {
				w.stop = new Point3d(b.x, b.y, w.tri.zAt(b.x, b.y));
				return w;
			}
			WingedEdge out = null;
			double tOut = -1;
			for (int i = 0; i < 3; i++) {
				WingedEdge e = w.tri.eu[i].wedge;
				Point3d u = w.tri.v[i].p, x = w.tri.v[(i + 1) % 3].p;
				// With vertices running counter-clockwise seen from above, only an edge with b
				// strictly on its right can be the way out; the edge just entered through is
				// skipped.
				if (e == from || side(u, x, b) >= 0)
					continue;
				double[] st = intersect(a, b, u, x);
				// The slack on s lets a crossing exactly at a vertex count; the largest t is where
				// the segment actually leaves the triangle.
				if (st != null && st[1] >= -1e-9 && st[1] <= 1 + 1e-9 && st[0] > tOut) {
					out = e;
					tOut = st[0];
				}
			}
			if (out == null)
				return null;
			Point3d hit = new Point3d();
			// Clamped so the hit point stays on a→b.
			hit.interpolate(a, b, Math.max(0, Math.min(1, tOut)));
			if (!cross.test(w.tri, out)) {
				w.blocked = out;
				w.stop = hit;
				return w;
			}
			w.tri = out.getAdjTri(w.tri);
			w.enter = hit;
			from = out;
		}
		return null;
	}

	/** Parameters (t on a→b, s on u→x) where the lines meet seen from above, or null if parallel. */
	private static double[] intersect(Point3d a, Point3d b, Point3d u, Point3d x) {
		double dx = b.x - a.x, dy = b.y - a.y, ex = x.x - u.x, ey = x.y - u.y;
		double den = dx * ey - dy * ex;
		// Near-parallel lines are treated as parallel, so an edge along the segment is never
		// chosen as the way out.
		if (Math.abs(den) < 1e-15)
			return null;
		double t = ((u.x - a.x) * ey - (u.y - a.y) * ex) / den;
		double s = ((u.x - a.x) * dy - (u.y - a.y) * dx) / den;
		return new double[] { t, s };
	}

	/** Squared distance from p to segment ab seen from above. */
	static double ptSegDist2(Point3d p, Point3d a, Point3d b) {
		double dx = b.x - a.x, dy = b.y - a.y, l2 = dx * dx + dy * dy;
		double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / l2));
		double qx = a.x + t * dx - p.x, qy = a.y + t * dy - p.y;
		return qx * qx + qy * qy;
	}

	/** Squared distance between segments ab and cd seen from above. */
	static double segSegDist2(Point3d a, Point3d b, Point3d c, Point3d d) {
		double[] st = intersect(a, b, c, d);
		// Crossing segments are 0 apart; otherwise the least distance is from an end of one to the
		// other.
		if (st != null && st[0] >= 0 && st[0] <= 1 && st[1] >= 0 && st[1] <= 1)
			return 0;
		return Math.min(Math.min(ptSegDist2(a, c, d), ptSegDist2(b, c, d)), Math.min(ptSegDist2(c, a, b), ptSegDist2(d, a, b)));
	}

	// ---- wall sensing ------------------------------------------------------------------------------

	/** A wall near a point, and its plan distance. */
	public static class EdgeDist {
		public final WingedEdge edge;
		public final double dist;

		EdgeDist(WingedEdge edge, double dist) {
			this.edge = edge;
			this.dist = dist;
		}
	}

	/**
	 * The walls within r of p: boundary edges and edges the filter refuses, found by a breadth-first
	 * walk from tri over the edges the filter lets through, as far as r reaches. Nearest first.
	 */
	public List<EdgeDist> getCloseBoundaries(Tri tri, Point3d p, ANode node, double r, Predicate<PathChange> filter) {
		List<EdgeDist> res = new ArrayList<>();
		java.util.Set<Tri> seen = new java.util.HashSet<>();
		java.util.ArrayDeque<Tri> queue = new java.util.ArrayDeque<>();
		java.util.Set<WingedEdge> done = new java.util.HashSet<>();
		PathChange pc = new PathChange();
		seen.add(tri);
		queue.add(tri);
		while (!queue.isEmpty()) {
			Tri t = queue.poll();
			for (WingedEdgeUse eu : t.eu) {
				WingedEdge e = eu.wedge;
				double d = Math.sqrt(ptSegDist2(p, e.base.n1.p, e.base.n2.p));
				// Each edge is taken once, though two triangles share it; edges farther than r are
				// neither listed nor walked across.
				if (d > r || !done.add(e))
					continue;
				Tri adj = e.getAdjTri(t);
				pc.set(adj, e, null);
				// Walls stop the search; only edges the filter lets through lead on to more
				// triangles.
				if (e.isBoundary() || !filter.test(pc))
					res.add(new EdgeDist(e, d));
				else if (adj != null && seen.add(adj))
					queue.add(adj);
			}
		}
		res.sort((a, b) -> Double.compare(a.dist, b.dist));
		return res;
	}

	/** Where a swept body first meets a wall: the wall (null: none), the sweep parameter, the body's location then. */
	public static class ShapeTrace {
		public final WingedEdge boundary;
		public final double t;
		public final TriPoint loc;

		ShapeTrace(WingedEdge boundary, double t, TriPoint loc) {
			this.boundary = boundary;
			this.t = t;
			this.loc = loc;
		}
	}

	/**
	 * Sweeps the body's enclosing circle from loc along dir (position loc + t·dir) for up to maxDist
	 * and finds the first wall it touches (walls as in {@link #getCloseBoundaries}). Null if it is
	 * already against a wall and dir heads into it.
	 */
	public ShapeTrace traceMovingShape(TriPoint loc, Vector3d dir, Predicate<PathChange> filter, double maxDist, IAgentBodyShape shape) {
		double r = shape.getEnclosingRadius(), len = Math.hypot(dir.x, dir.y);
		// t is measured in multiples of dir: with |dir| = 2 and maxDist 1, tMax = 0.5.
		double tMax = len == 0 ? 0 : maxDist / len;
		Point3d p = loc.p;
		WingedEdge hit = null;
		double tHit = tMax;
		// A search radius of maxDist + r reaches every wall the moving circle can touch.
		for (EdgeDist ed : getCloseBoundaries(loc.tri, p, loc.tri.node, maxDist + r, filter)) {
			Point3d a = ed.edge.base.n1.p, b = ed.edge.base.n2.p;
			// A wall the circle already overlaps stops the sweep only if dir points towards its
			// nearest point; moving away, it is ignored.
			if (ed.dist < r - TOL) {
				double ex = b.x - a.x, ey = b.y - a.y, l2 = ex * ex + ey * ey;
				double s = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * ex + (p.y - a.y) * ey) / l2));
				if ((a.x + s * ex - p.x) * dir.x + (a.y + s * ey - p.y) * dir.y > 0)
					return null;
				continue;
			}
			double t = sweepHit(p, dir, r, a, b);
			if (t < tHit) {
				tHit = t;
				hit = ed.edge;
			}
		}
		Point3d end = new Point3d(p);
		end.scaleAdd(tHit, dir, end);
		// An end off the mesh keeps the starting triangle.
		Tri t = getTri(end);
		return new ShapeTrace(hit, tHit, new TriPoint(t != null ? t : loc.tri, end));
	}

	/** The least t ≥ 0 at which a circle of radius r at p + t·d touches segment ab (plan); +inf if never. */
	private static double sweepHit(Point3d p, Vector3d d, double r, Point3d a, Point3d b) {
		double best = Double.POSITIVE_INFINITY;
		double ex = b.x - a.x, ey = b.y - a.y, l = Math.hypot(ex, ey);
		if (l > 0) {
			// The circle touches the wall's line when its distance along the unit normal is +r or
			// −r.
			double nx = -ey / l, ny = ex / l;
			double dn = d.x * nx + d.y * ny, pn = (p.x - a.x) * nx + (p.y - a.y) * ny;
			if (Math.abs(dn) > 1e-12) {
				for (double side : new double[] { r, -r }) {
					double t = (side - pn) / dn;
					if (t < 0)
						continue;
					// The contact counts only within the segment; contacts beyond its ends are
					// handled below as circles about a and b.
					double s = ((p.x + t * d.x - a.x) * ex + (p.y + t * d.y - a.y) * ey) / (l * l);
					if (s >= 0 && s <= 1)
						best = Math.min(best, t);
				}
			}
		}
		for (Point3d c : new Point3d[] { a, b }) {
			double fx = p.x - c.x, fy = p.y - c.y, aa = d.x * d.x + d.y * d.y, bb = 2 * (fx * d.x + fy * d.y), cc = fx * fx + fy * fy - r * r;
			double disc = bb * bb - 4 * aa * cc;
			if (aa > 0 && disc >= 0) {
				// The smaller root is the first contact; a negative value means contact lies
				// behind the start.
				double t = (-bb - Math.sqrt(disc)) / (2 * aa);
				if (t >= 0)
					best = Math.min(best, t);
			}
		}
		return best;
	}
}
