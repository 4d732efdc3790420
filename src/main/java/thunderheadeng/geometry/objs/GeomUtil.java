package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

/**
 * Conversions between geometry objects.
 */
public final class GeomUtil {
	/** The face as triangles wound like the face, within error of it. */
	public static List<Triangle> convertToTriangles(double error, IFace face) {
		Pair<Mesh, Boolean> tr = face.triangulate(error, true);
		Point3d[] v = tr.v1.vertices;
		int[] ix = tr.v1.indices;
		List<Triangle> out = new ArrayList<>(ix.length / 3);
		for (int m = 0; m + 2 < ix.length; m += 3) {
			if (tr.v2)
				out.add(new Triangle(v[ix[m]], v[ix[m + 1]], v[ix[m + 2]]));
			else
				out.add(new Triangle(v[ix[m + 2]], v[ix[m + 1]], v[ix[m]]));
		}
		return out;
	}
}
