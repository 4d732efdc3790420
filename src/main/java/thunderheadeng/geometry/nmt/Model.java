package thunderheadeng.geometry.nmt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.transform.ITransform;

/**
 * A model of planar faces bounded by loops of straight edges, plus free edges; every face and
 * edge is in a group (an int id). Curved boundaries are kept as their chords.
 */
public class Model implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** Distance under which two points are the same. */
	public static final double TOL = 1e-6;

	private final List<Face> d_faces = new ArrayList<>();
	private final Map<Integer, List<EdgeUse>> d_edges = new LinkedHashMap<>();

	/** Adds a free edge to the group (a zero-length one is dropped). */
	public void addEdge(int groupid, LineSeg3D seg) {
		if (seg.p1.distance(seg.p2) > TOL)
			d_edges.computeIfAbsent(groupid, g -> new ArrayList<>())
					.add(new EdgeUse(new Vertex(seg.p1), new Vertex(seg.p2)));
	}

	/** Adds the face bounded by the polygon's points, in order; false if it has no area. */
	public boolean addPolygonFace(int groupid, Plane3d plane, Point3d... pts) {
		List<LineSeg3D> segs = new ArrayList<>();
		for (int m = 0; m < pts.length; m++)
			segs.add(new LineSeg3D(pts[m], pts[(m + 1) % pts.length]));
		return addFace(groupid, plane, segs);
	}

	/**
	 * Adds a face in the plane bounded by the curves, which must chain into closed loops (each
	 * curve starting where another ends). False, adding nothing, if they don't or the face has no
	 * area.
	 */
	public boolean addFace(int groupid, Plane3d plane, Collection<? extends IParametric3D> boundary) {
		List<IParametric3D> left = new ArrayList<>();
		for (IParametric3D c : boundary)
			if (c.get(0).distance(c.get(1)) > TOL)
				left.add(c);
		List<FaceLoop> loops = new ArrayList<>();
		while (!left.isEmpty()) {
			IParametric3D c = left.remove(0);
			Vertex start = new Vertex(c.get(0)), cur = start;
			List<EdgeUse> eus = new ArrayList<>();
			Point3d end = c.get(1);
			while (end.distance(start.loc) > TOL) {
				Vertex v = new Vertex(end);
				eus.add(new EdgeUse(cur, v));
				cur = v;
				IParametric3D next = null;
				for (IParametric3D n : left)
					if (n.get(0).distance(end) <= TOL) {
						next = n;
						break;
					}
				if (next == null || !left.remove(next))
					return false;
				end = next.get(1);
			}
			eus.add(new EdgeUse(cur, start));
			if (eus.size() < 3)
				return false;
			loops.add(new FaceLoop(eus));
		}
		Face face = new Face(plane, loops, groupid);
		if (!face.orientLoops())
			return false;
		d_faces.add(face);
		return true;
	}

	/** The faces, in the order added. */
	public List<Face> getFaces() {
		return Collections.unmodifiableList(d_faces);
	}

	/** Moves every vertex by xform and every face plane by matrix, the same transform as a matrix. */
	public void transform(ITransform xform, Matrix4d matrix) {
		Set<Vertex> moved = Collections.newSetFromMap(new IdentityHashMap<>());
		List<EdgeUse> all = new ArrayList<>();
		for (Face f : d_faces) {
			f.plane = f.plane.transformBy(matrix);
			for (FaceLoop loop : f.edgeLoops)
				all.addAll(loop.edges);
		}
		d_edges.values().forEach(all::addAll);
		for (EdgeUse eu : all)
			for (Vertex v : new Vertex[] { eu.v1(), eu.v2() })
				if (moved.add(v))
					xform.transform(v.loc);
	}

	/** A deep copy. */
	@Override
	public Object clone() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(this);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("model copy failed", e);
		}
	}
}
