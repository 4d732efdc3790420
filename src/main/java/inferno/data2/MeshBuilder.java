package inferno.data2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Builds a {@link Mesh} from rooms' floor triangles and door segments. Triangles of one room sharing
 * an edge are joined; a door segment lying on the outlines of two rooms joins them across it (their
 * triangles are first split so that both outlines have vertices at the door's ends); a door on one
 * room's outline only becomes an exit. Other edges are walls.
 */
public class MeshBuilder {
	/** Distance under which a point counts as lying on a door segment (m). */
	private static final double ON = 1e-4;

	private final List<Point3d[]> d_pts = new ArrayList<>();
	private final List<ANode> d_rooms = new ArrayList<>();
	private final List<ANode> d_doors = new ArrayList<>();
	private final List<Point3d[]> d_doorSegs = new ArrayList<>();

	/** Adds a floor triangle of a room; its terrain is the room's, its slope its own. */
	public void addTri(ANode room, Point3d a, Point3d b, Point3d c) {
		if (Mesh.side(a, b, c) < 0)
			d_pts.add(new Point3d[] { a, c, b });
		else
			d_pts.add(new Point3d[] { a, b, c });
		d_rooms.add(room);
	}

	/** Adds a door between the rooms whose outlines hold the segment a-b. */
	public void addDoor(ANode door, Point3d a, Point3d b) {
		d_doors.add(door);
		d_doorSegs.add(new Point3d[] { a, b });
	}

	private final List<ANode[]> d_transports = new ArrayList<>();

	/**
	 * Adds a virtual transport edge from car room {@code from} to car room {@code to} above or below
	 * it (an elevator's levels), belonging to door node {@code door}, the door out of {@code to}.
	 */
	public void addTransport(ANode from, ANode to, ANode door) {
		d_transports.add(new ANode[] { from, to, door });
	}

	/** The transport edges: on the longest side of each from-room's largest triangle, into the to-room's triangle under or over it. */
	private void addTransportEdges(List<Tri> tris, List<WingedEdge> edges) {
		for (ANode[] tr : d_transports) {
			Tri t1 = null, t2 = null;
			for (Tri t : tris)
				if (t.node == tr[0] && (t1 == null || t.area() > t1.area()))
					t1 = t;
			if (t1 == null)
				throw new IllegalArgumentException("Elevator room \"" + tr[0].name + "\" has no floor");
			Point3d c = t1.centroid();
			for (Tri t : tris)
				if (t.node == tr[1] && t.containsExact(c))
					t2 = t;
			if (t2 == null)
				throw new IllegalArgumentException("Elevator room \"" + tr[1].name + "\" does not lie over or under \"" + tr[0].name + "\"");
			int k = 0;
			for (int i = 1; i < 3; i++)
				if (t1.v[i].p.distance(t1.v[(i + 1) % 3].p) > t1.v[k].p.distance(t1.v[(k + 1) % 3].p))
					k = i;
			WingedEdge e = new WingedEdge(edges.size(), t1.v[k], t1.v[(k + 1) % 3]);
			e.t1 = t1;
			e.t2 = t2;
			e.data.node = tr[2];
			e.data.transport = true;
			edges.add(e);
		}
	}

	/** Builds the mesh. */
	public Mesh build() {
		splitAtDoors();
		Map<List<Long>, Mesh.Vert> weld = new HashMap<>();
		List<Mesh.Vert> verts = new ArrayList<>();
		List<Tri> tris = new ArrayList<>();
		List<WingedEdge> edges = new ArrayList<>();
		Map<ANode, Map<Long, WingedEdge>> byNode = new IdentityHashMap<>();
		for (int i = 0; i < d_pts.size(); i++) {
			Point3d[] p = d_pts.get(i);
			if (Math.abs(Mesh.side(p[0], p[1], p[2])) < 1e-12)
				continue;
			ANode room = d_rooms.get(i);
			Tri t = new Tri(room, room.getTerrain(), slope(p), new SpeedModifier(1, 0));
			t.id = tris.size();
			tris.add(t);
			for (int k = 0; k < 3; k++)
				t.v[k] = vert(weld, verts, p[k]);
			Map<Long, WingedEdge> known = byNode.computeIfAbsent(room, n -> new HashMap<>());
			for (int k = 0; k < 3; k++) {
				Mesh.Vert a = t.v[k], b = t.v[(k + 1) % 3];
				long key = Math.min(a.id, b.id) * (1L << 32) + Math.max(a.id, b.id);
				WingedEdge e = known.get(key);
				if (e != null && e.t2 == null) {
					e.t2 = t;
					t.eu[k] = new WingedEdgeUse(e);
				} else {
					e = new WingedEdge(edges.size(), a, b);
					e.t1 = t;
					edges.add(e);
					known.put(key, e);
					t.eu[k] = new WingedEdgeUse(e);
				}
			}
			room.addArea(t.area());
		}
		joinDoors(edges);
		addTransportEdges(tris, edges);
		Mesh.Vert[] runA = new Mesh.Vert[edges.size()], runB = new Mesh.Vert[edges.size()];
		for (int i = 0; i < edges.size(); i++) {
			WingedEdge e = edges.get(i);
			e.id = i;
			runA[i] = e.base.n1;
			runB[i] = e.base.n2;
			if (e.isBoundary())
				e.base.n1.wall = e.base.n2.wall = true;
		}
		for (ANode door : d_doors) {
			Mesh.Vert a = null, b = null;
			for (WingedEdge e : door.getDoorEdges())
				for (WingedEdge f : door.getDoorEdges())
					for (Mesh.Vert u : new Mesh.Vert[] { e.base.n1, e.base.n2 })
						for (Mesh.Vert w : new Mesh.Vert[] { f.base.n1, f.base.n2 })
							if (a == null || u.p.distance(w.p) > a.p.distance(b.p)) {
								a = u;
								b = w;
							}
			for (WingedEdge e : door.getDoorEdges()) {
				runA[e.id] = a;
				runB[e.id] = b;
			}
		}
		return new Mesh(verts.toArray(new Mesh.Vert[0]), edges.toArray(new WingedEdge[0]), tris.toArray(new Tri[0]),
				runA, runB);
	}

	/** Rise over run of a triangle's plane. */
	private static double slope(Point3d[] p) {
		Vector3d u = new Vector3d(), w = new Vector3d(), n = new Vector3d();
		u.sub(p[1], p[0]);
		w.sub(p[2], p[0]);
		n.cross(u, w);
		return Math.hypot(n.x, n.y) / Math.abs(n.z);
	}

	private static Mesh.Vert vert(Map<List<Long>, Mesh.Vert> weld, List<Mesh.Vert> verts, Point3d p) {
		long x = Math.round(p.x / ON), y = Math.round(p.y / ON), z = Math.round(p.z / ON);
		for (long i = -1; i <= 1; i++)
			for (long j = -1; j <= 1; j++)
				for (long k = -1; k <= 1; k++) {
					Mesh.Vert v = weld.get(List.of(x + i, y + j, z + k));
					if (v != null && v.p.distance(p) < ON)
						return v;
				}
		Mesh.Vert v = new Mesh.Vert(verts.size(), new Point3d(p));
		verts.add(v);
		weld.put(List.of(x, y, z), v);
		return v;
	}

	private static boolean onSeg(Point3d p, Point3d[] seg) {
		return Mesh.ptSegDist2(p, seg[0], seg[1]) < ON * ON && Math.abs(p.z - zOn(p, seg)) < 0.01;
	}

	private static double zOn(Point3d p, Point3d[] seg) {
		double l = seg[0].distance(seg[1]);
		return l == 0 ? seg[0].z : seg[0].z + (seg[1].z - seg[0].z) * p.distance(seg[0]) / l;
	}

	/** Splits triangles so that every door end, and every corner lying on a door, is a corner of all triangles it touches. */
	private void splitAtDoors() {
		List<Point3d> cuts = new ArrayList<>();
		for (Point3d[] seg : d_doorSegs) {
			cuts.add(seg[0]);
			cuts.add(seg[1]);
			for (Point3d[] p : d_pts)
				for (Point3d q : p)
					if (onSeg(q, seg))
						cuts.add(q);
		}
		for (Point3d c : cuts) {
			for (int i = 0; i < d_pts.size(); i++) {
				Point3d[] p = d_pts.get(i);
				for (int k = 0; k < 3; k++) {
					Point3d a = p[k], b = p[(k + 1) % 3], o = p[(k + 2) % 3];
					if (a.distance(c) > ON && b.distance(c) > ON && onSeg(c, new Point3d[] { a, b })) {
						d_pts.set(i, new Point3d[] { a, c, o });
						d_pts.add(new Point3d[] { c, b, o });
						d_rooms.add(d_rooms.get(i));
						break;
					}
				}
			}
		}
	}

	/** Joins rooms' wall edges lying on each door into door edges, or marks them exits. */
	private void joinDoors(List<WingedEdge> edges) {
		for (int d = 0; d < d_doors.size(); d++) {
			ANode door = d_doors.get(d);
			Point3d[] seg = d_doorSegs.get(d);
			Map<Long, WingedEdge> first = new HashMap<>();
			for (WingedEdge e : new ArrayList<>(edges)) {
				if (e.t2 != null || e.isDoor() || !onSeg(e.base.n1.p, seg) || !onSeg(e.base.n2.p, seg))
					continue;
				long key = Math.min(e.base.n1.id, e.base.n2.id) * (1L << 32) + Math.max(e.base.n1.id, e.base.n2.id);
				WingedEdge f = first.get(key);
				if (f == null || f.t1.node == e.t1.node) {
					first.put(key, e);
					e.data.node = door;
					door.getDoorEdges().add(e);
					e.t1.node.getDoorEdges().add(e);
					continue;
				}
				Tri t = e.t1;
				f.t2 = t;
				for (int k = 0; k < 3; k++)
					if (t.eu[k].wedge == e)
						t.eu[k] = new WingedEdgeUse(f);
				t.node.getDoorEdges().add(f);
				edges.remove(e);
			}
		}
	}
}
