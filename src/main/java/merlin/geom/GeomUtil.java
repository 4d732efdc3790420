/*
 * Converts geometry between meshes, faces and curves on one side and the nmt Model's grouped edges
 * and faces on the other, with small point and vector helpers alongside. Going into the model,
 * index runs of two, three or four vertices each become one edge or polygon face under the given
 * group id, and a winding flag decides the vertex order. Going back out, extractFaces filters
 * model faces by group and toGeomFace rebuilds a polygon from each face's edge-use loops.
 * findPointInPoly combines randomVec with Inter2D trimming to pick an interior point.
 */
package merlin.geom;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.RoomUtil;

import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

public class GeomUtil
{
	/**
	 * add a mesh to a model
	 * @param model
	 * @param mesh
	 */
	public static boolean addToModel(Model model, int groupid, Mesh mesh)
	{
		boolean result = true;
		// The quad case reads four indices per face; an unrecognised primitive type returns false
		// without adding anything to the model.
		switch (mesh.primtype)
		{
			case Mesh.LINES:
				// The index counter advances inside the body, two per edge, so the indices length
				// must be a multiple of two or the second read runs past the end of the array.
				for (int m = 0; m < mesh.indices.length; /**/)
				{
					Point3d p1 = mesh.vertices[mesh.indices[m++]];
					Point3d p2 = mesh.vertices[mesh.indices[m++]];
					model.addEdge(groupid, new LineSeg3D(p1, p2));
				}
				break;
			case Mesh.TRIANGLES:
				for (int m = 0; m < mesh.indices.length; /**/)
				{
					Point3d p1 = mesh.vertices[mesh.indices[m++]];
					Point3d p2 = mesh.vertices[mesh.indices[m++]];
					Point3d p3 = mesh.vertices[mesh.indices[m++]];
					// The &= keeps the result false once any face is rejected, but the remaining
					// triangles are still added.
					result &= model.addPolygonFace(groupid,
							new Plane3d(true, p1, p2, p3), p1, p2, p3);
				}
				break;
			case 3: // quads
				for (int m = 0; m < mesh.indices.length; /**/)
				{
					Point3d p1 = mesh.vertices[mesh.indices[m++]];
					Point3d p2 = mesh.vertices[mesh.indices[m++]];
					Point3d p3 = mesh.vertices[mesh.indices[m++]];
					Point3d p4 = mesh.vertices[mesh.indices[m++]];
					result &= model
							.addPolygonFace(groupid, new Plane3d(true, p1, p2,
									p3, p4), p1, p2, p3, p4);
				}
				break;
			default:
				return false;
		}
		return result;
	}

	public static boolean addFaceToModel(Model model, int groupid, Plane3d plane,
			Collection<? extends IParametric3D> boundary)
	{
		return model.addFace(groupid, plane, boundary);
	}

	public static boolean addFaceToModel(IFace face, Model model, int groupid,
			double edgeError, double faceError)
	{
		// Defaults to counter-clockwise winding.
		return addFaceToModel(face, true, model, groupid, edgeError, faceError);
	}

	/**
	 * Triangles go straight in, planar faces become one face bounded by polygon edges, and any
	 * other face is triangulated to faceError.
	 */
	public static boolean addFaceToModel(IFace face, boolean ccw, Model model, int groupid,
			double edgeError, double faceError)
	{
		if (face instanceof Triangle)
		{
			Triangle tri = (Triangle) face;
			Plane3d plane = new Plane3d(ccw, tri.p1, tri.p2, tri.p3);
			if (ccw)
			{
				return model.addPolygonFace(groupid, plane, tri.p1,
						tri.p2, tri.p3);
			}
			else
			{
				// Reversing the vertex order to p3, p2, p1 matches the plane built with ccw false.
				return model.addPolygonFace(groupid, plane, tri.p3,
						tri.p2, tri.p1);
			}
		}
		else if (face instanceof IPlanarFace)
		{
			IPolygon poly = ((IPlanarFace) face).toPoly(edgeError);
			Plane3d plane = poly.getPlane(ccw);
			// Each loop is closed by wrapping the index, so four points give segments 0-1, 1-2,
			// 2-3 and 3-0; repeated points would give zero-length segments and are skipped.
			Point3d[][] loops = PolyUtil.getLoops(poly, false);
			List<LineSeg3D> curves = new ArrayList<LineSeg3D>();
			for (Point3d[] loop : loops)
			{
				if (loop.length == 0)
					continue;
				if (ccw)
				{
					for (int m = 0; m < loop.length; m++)
					{
						Point3d p1 = loop[m];
						Point3d p2 = loop[(m + 1) % loop.length];
						if (!p1.equals(p2))
							curves.add(new LineSeg3D(p1, p2));
					}
				}
				else
				{
					// The reverse walk starts at loop[0] and steps down from the last index, so
					// three points give 0-2, 2-1 and 1-0, ending back at the start.
					Point3d p1 = loop[0];
					for (int m = loop.length - 1; m >= 0; m--)
					{
						Point3d p2 = loop[m];
						if (!p1.equals(p2))
							curves.add(new LineSeg3D(p1, p2));
						p1 = p2;
					}
				}
			}

			return model.addFace(groupid, plane, curves);
		}
		else
		{
			boolean result = true;
			// The triangulation reports whether its triangles came out counter-clockwise. When
			// they did not, the lambda reverses each triangle so every face is added with a plane
			// built counter-clockwise.
			Pair<Mesh, Boolean> triResult = face.triangulate(faceError, ccw);
			Mesh triangles = triResult.v1;
			boolean tccw = triResult.v2;

			TriFunction<Point3d, Point3d, Point3d, Boolean> addTri = null;
			if (tccw)
				addTri = (p1, p2, p3) -> {
					Plane3d plane = new Plane3d(true, p1, p2, p3);
					return model.addPolygonFace(groupid, plane, p1, p2, p3);
				};
			else
				addTri = (p1, p2, p3) -> {
					Plane3d plane = new Plane3d(true, p3, p2, p1);
					return model.addPolygonFace(groupid, plane, p3, p2, p1);
				};

			for (int m = 0; m < triangles.indices.length; /**/)
			{
				Point3d p1 = triangles.vertices[triangles.indices[m++]];
				Point3d p2 = triangles.vertices[triangles.indices[m++]];
				Point3d p3 = triangles.vertices[triangles.indices[m++]];
				result &= addTri.apply(p1, p2, p3);
			}
			return result;
		}
	}

	/**
	 * add a curve to a model
	 * 
	 * @param curve
	 * @param model
	 * @param groupid
	 * @param edgeError
	 */
	public static void addCurveToModel(ICurve curve, Model model,
			int groupid, double edgeError)
	{
		// Line segments are added directly; any other curve is split into segments within
		// edgeError, and each index pair becomes an edge.
		if (curve instanceof LineSeg)
		{
			LineSeg ls = (LineSeg) curve;
			model.addEdge(groupid, new LineSeg3D(ls.p1, ls.p2));
		}
		else
		{
			Mesh mesh = curve.getSegments(edgeError);
			for (int m = 0; m < mesh.indices.length; /**/)
			{
				Point3d p1 = mesh.vertices[mesh.indices[m++]];
				Point3d p2 = mesh.vertices[mesh.indices[m++]];
				model.addEdge(groupid, new LineSeg3D(p1, p2));
			}
		}
	}

	public static double dist(Tuple3d a, Tuple3d b)
	{
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		double dz = b.z - a.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	public static double dist(Tuple3f a, Tuple3f b)
	{
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		double dz = b.z - a.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * are two points really close?
	 * 
	 * @param pt1
	 * @param pt2
	 * @param tol
	 *            Tolerance.
	 * @return
	 */
	public static boolean samePt(Tuple3d pt1, Tuple3d pt2, double tol)
	{
		// The Euclidean distance is compared inclusively, so points exactly tol apart count as the
		// same.
		return dist(pt1, pt2) <= tol;
	}

	/**
	 * are two points really close?
	 * 
	 * @param pt1
	 * @param pt2
	 * @param tol
	 *            Tolerance.
	 * @return
	 */
	public static boolean samePt(Tuple3f pt1, Tuple3f pt2, double tol)
	{
		return dist(pt1, pt2) <= tol;
	}

	/**
	 * get a random vector
	 * 
	 * @param rand
	 * @return
	 */
	public static Vector2d randomVec(Random rand)
	{
		double x = 0, y = 0;
		// Each component lies in [-0.5, 0.5); the draw repeats until the vector is not both-zero,
		// so it always has a direction.
		while (x == 0 && y == 0)
		{
			x = rand.nextDouble() - 0.5;
			y = rand.nextDouble() - 0.5;
		}
		return new Vector2d(x, y);
	}

	/**
	 * find a point inside a poly by trimming random lines through a point on
	 * its boundary
	 * 
	 * @param poly
	 * @param tol
	 * @return
	 */
	public static Point2d findPointInPoly(List<? extends IParametric2D> poly, double tol)
	{
		if (poly.isEmpty())
			return null;

		// The start point is the parameter-0.5 point of the first boundary curve, which lies on
		// the boundary.
		Point2d startPoint = poly.get(0).get(0.5);

		// A fixed seed of 0 gives the same sequence of directions on every call, so the result is
		// repeatable for a given polygon.
		Random rand = new Random(0);
		// Up to ten directions are tried. The first trimmed interval whose ends differ by more
		// than tol gives its midpoint; for example, [0.2, 0.8] yields t = 0.5 along rvec. If none
		// qualify, the boundary point itself is returned.
		for (int m = 0; m < 10; m++)
		{
			Vector2d rvec = randomVec(rand);
			List<double[]> trimmed = Inter2D.trimLineToPoly(poly, startPoint,
					rvec, tol);
			for (double[] seg : trimmed)
			{
				if (theUtil.eq(seg[0], seg[1], tol))
					continue;

				double midt = (seg[0] + seg[1]) * 0.5;
				return Util2D.linePoint(startPoint, rvec, midt);
			}
		}

		return startPoint;
	}

	public static List<IFace> extractFaces(Model model, Integer groupid)
	{
		List<IFace> faces = new ArrayList<IFace>();
		for (Face face : model.getFaces())
		{
			// A null groupid takes faces from every group.
			if ((null != groupid) && !face.partOfGroup(groupid))
				continue;

			IFace gface = toGeomFace(face);
			if (null != gface)
				faces.add(gface);
		}

		return faces;
	}

	public static IFace toGeomFace(Face face)
	{
		List<Point3d[]> loops = new ArrayList<Point3d[]>(face.edgeLoops.size());
		for (FaceLoop loop : face.edgeLoops)
		{
			// Loops with fewer than three edges cannot form a polygon and are dropped; if all are
			// dropped the method returns null, and extractFaces then skips the face.
			if (loop.edges.size() < 3)
			{
				continue;
			}
			Point3d[] points = new Point3d[loop.edges.size()];
			for (int m = 0; m < loop.edges.size(); m++)
			{
				EdgeUse eu = loop.edges.get(m);
				// Each edge use contributes only its start vertex, so a loop of n edges yields n
				// polygon points.
				points[m] = eu.v1().loc;
			}
			loops.add(points);
		}
		
		if (loops.isEmpty())
			return null;

		return PolyUtil.newPoly(loops.toArray(new Point3d[loops.size()][]));
	}

	public static ICurve toGeomCurve(EdgeUse eu)
	{
		return toGeomCurve(eu.curve());
	}

	public static ICurve toGeomCurve(IParametric3D curve)
	{
		// Only linear curves become a LineSeg, built from their points at parameters 0 and 1; any
		// other curve yields null.
		if (curve.isLinear())
		{
			return new LineSeg(curve.get(0.0), curve.get(1.0));
		}

		assert (false);
		return null;
	}

	public static Model transform(Model model, ITransform xform, Matrix4d matrix)
	{
		// The transform is applied to a clone so the input model is unchanged, and face
		// orientation is then re-established on the clone.
		Model mclone = (Model) model.clone();
		mclone.transform(xform, matrix);
		RoomUtil.ensureProperFaceOrient(mclone);
		return mclone;
	}

	public static List<? extends IPolygon> toPolys(IFace face, double error)
	{
		// A polygon is returned as a one-element list; any other face is converted to triangles
		// within the given error.
		if (face instanceof IPolygon)
			return Arrays.asList((IPolygon)face);
		return thunderheadeng.geometry.objs.GeomUtil.convertToTriangles(error, face);
	}

	public static Area toArea(Face face)
	{
		return toArea(face, face.plane);
	}

	public static Area toArea(Face face, Plane3d projPlane)
	{
		// Every edge curve is projected into the plane's local 2D coordinates. Even-odd winding
		// makes inner loops cut holes whatever their direction.
		Matrix4d wlXform = Util.getWorldToLocalXform(projPlane);
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		for (FaceLoop loop : face.edgeLoops)
		{
			List<IParametric2D> subPath = new ArrayList<IParametric2D>();
			for (EdgeUse eu : loop.edges)
			{
				subPath.add(eu.curve().projectToPlane(projPlane, wlXform));
			}
			ShapeUtil.appendAsSubPath(path, subPath);
		}
		return new Area(path);
	}

	public static Vector3d to3d(Vector2d v, boolean normalize)
	{
		Vector3d result = new Vector3d(v.x, v.y, 0);
		if (normalize)
		{
			// A zero-length vector is returned as zero rather than divided by zero.
			final double lsq = result.lengthSquared();
			if (lsq > 0)
				result.scale(1.0 / Math.sqrt(lsq));
		}
		return result;
	}

	public static Vector2d to2d(Vector3d v, boolean normalize)
	{
		// The z component is dropped before normalizing, so (3, 4, 12) gives (0.6, 0.8).
		Vector2d result = new Vector2d(v.x, v.y);
		if (normalize)
		{
			final double lsq = result.lengthSquared();
			if (lsq > 0)
				result.scale(1.0 / Math.sqrt(lsq));
		}
		return result;
	}
}
