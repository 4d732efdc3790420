package inferno.geom;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Voronoi density: each occupant in the node owns the cell of the floor nearer to it than to the
 * node's other occupants, within the node's bounding box and at most {@value #REACH} m from it along
 * each axis; the density at a point is 1 / the area of the cell holding it.
 */
public class VorDensityField implements IDensityField, Serializable {
	private static final long serialVersionUID = 1L;
	/** Half the side of the square beyond which a cell does not reach (m). */
	public static final double REACH = 5;

	private final Map<OccAgent, Face> d_cells = new LinkedIdentityHashMap<>();
	private AABox d_nodeBounds;

	/** The occupants' cells as of the last update. */
	public Map<OccAgent, Face> getOccAreas() {
		return Collections.unmodifiableMap(d_cells);
	}

	@Override
	public synchronized void update(KB kb, ANode node) {
		if (d_nodeBounds == null) {
			d_nodeBounds = new AABox();
			for (Tri t : kb.getMesh().getTris())
				if (t.node == node)
					for (Mesh.Vert v : t.v)
						d_nodeBounds.add(v.p);
		}
		List<OccAgent> occs = new ArrayList<>();
		for (OccAgent a : kb.getAgents())
			if (!a.isDone() && a.getOcc().curNode == node)
				occs.add(a);
		d_cells.clear();
		AABox nb = d_nodeBounds;
		for (OccAgent a : occs) {
			Point3d p = a.getPos();
			List<Point3d> cell = new ArrayList<>();
			double x0 = Math.max(nb.min.x, p.x - REACH), x1 = Math.min(nb.max.x, p.x + REACH);
			double y0 = Math.max(nb.min.y, p.y - REACH), y1 = Math.min(nb.max.y, p.y + REACH);
			Collections.addAll(cell, new Point3d(x0, y0, p.z), new Point3d(x1, y0, p.z), new Point3d(x1, y1, p.z), new Point3d(x0, y1, p.z));
			for (OccAgent b : occs) {
				Point3d q = b.getPos();
				if (b == a || Math.abs(q.x - p.x) > 2 * REACH || Math.abs(q.y - p.y) > 2 * REACH)
					continue;
				cell = nearerHalf(cell, p, q);
			}
			Model m = new Model();
			if (m.addPolygonFace(0, new Plane3d(0, 0, 1, -p.z), cell.toArray(new Point3d[0])))
				d_cells.put(a, m.getFaces().get(0));
		}
	}

	/** The part of convex polygon poly nearer p than q (seen from above). */
	private static List<Point3d> nearerHalf(List<Point3d> poly, Point3d p, Point3d q) {
		double nx = q.x - p.x, ny = q.y - p.y, c = (nx * (p.x + q.x) + ny * (p.y + q.y)) / 2;
		List<Point3d> res = new ArrayList<>();
		for (int k = 0; k < poly.size(); k++) {
			Point3d u = poly.get(k), v = poly.get((k + 1) % poly.size());
			double su = c - (nx * u.x + ny * u.y), sv = c - (nx * v.x + ny * v.y);
			if (su >= 0)
				res.add(u);
			if (su * sv < 0) {
				Point3d x = new Point3d();
				x.interpolate(u, v, su / (su - sv));
				res.add(x);
			}
		}
		return res;
	}
}
