package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util;

/**
 * A closed loop of edge uses bounding a face, each starting where the previous ends.
 */
public class FaceLoop implements Serializable {
	private static final long serialVersionUID = 1L;

	public final List<EdgeUse> edges;

	/** The loop of the given edge uses. */
	public FaceLoop(List<EdgeUse> edges) {
		this.edges = new ArrayList<>(edges);
	}

	/** The loop's area, positive if it runs counter-clockwise about the normal. */
	public double area(Vector3d normal) {
		Point3d[] pts = new Point3d[edges.size()];
		for (int m = 0; m < pts.length; m++)
			pts[m] = edges.get(m).v1().loc;
		return Util.newellNormal(pts).dot(normal) / (2 * normal.length());
	}

	/** Runs the loop the other way. */
	public void reverse() {
		List<EdgeUse> rev = new ArrayList<>(edges.size());
		for (EdgeUse eu : edges)
			rev.add(eu.reversed());
		Collections.reverse(rev);
		edges.clear();
		edges.addAll(rev);
	}
}
