package merlin.geom;

import java.awt.geom.Path2D;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.delaunay.Mesh;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.objs.LineSeg;

public class Geometry
{
	/**
	 * All quantities are in SI base units: metres, radians, seconds.
	 */
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit ANGLE_UNIT = SI.RADIAN;
	public static final Unit AREA_UNIT = SI.METER.pow(2);
	public static final Unit ACCEL_UNIT = SI.METER.divide(SI.SECOND.pow(2));
	public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
	
	public static final double SHORTEST_ARC_EPSILON = 1e-5;


	//---------------------------------------------------------------------
	// treat a set of points as a path
	
	/**
	 * make a path out of a collection of points
	 * @param points
	 */
	public static Path2D.Double pointsToPath(Collection<Point2d> points)
	{
		Path2D.Double path = new Path2D.Double();
		pointsToPath(path, points);
		return path;
	}
	
	public static void pointsToPath(Path2D.Double path, Collection<Point2d> points)
	{
		// The path is cleared first so it can be reused. The result is an open polyline, left
		// empty for no points.
		path.reset();

		if (!points.isEmpty())
		{
			Iterator<Point2d> it = points.iterator();
			Point2d firstPoint = it.next();
			path.moveTo(firstPoint.x, firstPoint.y);
			while (it.hasNext())
			{
				Point2d next = it.next();
				path.lineTo(next.x, next.y);
			}
		}		
	}
	
	private static int addPoint(Point2d p, 
			Map<Point2d, Integer> pointLookup,
			Mesh dmesh,
			double eqtol)
	{
		// Rounding to the eqtol grid makes points that are close together share one key and one
		// mesh vertex.
		Point2d rounded = Util2D.round(p, eqtol);
		Integer result = pointLookup.get(rounded);
		if (result == null)
		{
			// The new index is the count of distinct points seen so far, so indices run 0,1,2… in
			// insertion order.
			result = pointLookup.size();
			dmesh.addPoint(rounded.x, rounded.y);
			pointLookup.put(rounded, result);
		}		
		return result;
	}
	
	/**
	 * triangle area
	 * @param p1
	 * @param p2
	 * @param p3
	 * @return
	 */
	public static double triArea(Point2d p1, Point2d p2, Point2d p3)
	{
		return 0.5 * Math.abs(cross(p1, p2, p3));
	}
	
	public static double cross(Point2d origin, Point2d p1, Point2d p2)
	{
		// This is twice the signed area with the opposite sign to the usual shoelace formula.
		// (0,0),(1,0),(0,1) gives -1, so counterclockwise triples are negative.
		return (p1.x * origin.y - origin.x * p1.y)
					+ (p2.x * p1.y - p1.x * p2.y)
					+ (origin.x * p2.y - p2.x * origin.y);
	}
	
	/**
	 * cross product of two vectors.
	 * @param v1
	 * @param v2
	 */
	public static Vector3d cross(Vector3d v1, Vector3d v2)
	{
		Vector3d result = new Vector3d();
		result.cross(v1, v2);
		return result;
	}
	
	/**
	 * normalized cross product of two vectors.
	 * @param v1
	 * @param v2
	 */
	public static Vector3d crossN(Vector3d v1, Vector3d v2)
	{
		Vector3d result = new Vector3d();
		result.cross(v1, v2);
		// Inputs must not be parallel, since their cross product is zero and has no direction.
		result.normalize();
		return result;
	}
	
	//---------------------------------------------------------------------
	// Plane transforms
	
	private static boolean lequal(double v1, double v2, double tol)
	{
		// The tolerance is one-sided: true when v1 is no more than tol above v2.
		return (v1 - v2) <= tol;
	}
	
	private static boolean gequal(double v1, double v2, double tol)
	{
		return (v1 - v2) >= -tol;
	}
	
	//gets a vector in the global plane that is orthogonal to the given vector.
	public static Vector3d getPlaneVec(Vector3d planeNormal)
	{
		// A normal along z or along y gets (1,0,0), and a zero normal does too.
		if ((planeNormal.x == 0) && ((planeNormal.y == 0) || (planeNormal.z == 0)))
		{
			return new Vector3d(1.0, 0.0, 0.0);
		}
		else if ((planeNormal.y == 0) && (planeNormal.z == 0))
		{
			return new Vector3d(0.0, 1.0, 0.0);
		}
		else // there is a non-zero component in x or y
		{
			assert (planeNormal.x != 0) || (planeNormal.y != 0);
			// unit vector perpendicular to the normal's xy projection,
			// so that v dot planeNormal is 0
			double y = (planeNormal.x)
					/ Math.sqrt(planeNormal.y * planeNormal.y
							+ planeNormal.x * planeNormal.x);
			double x = -(planeNormal.y)
					/ Math.sqrt(planeNormal.y * planeNormal.y
							+ planeNormal.x * planeNormal.x);
			// The result is unit length with z = 0. Normal (3,4,5) gives (-0.8,0.6,0).
			return new Vector3d(x, y, 0.0);
		}
	}
	
	public static Quat4d shortestArc(Vector3d v1, Vector3d v2, Vector3d fallbackAxis)
	{
		return shortestArc(v1, v2, fallbackAxis, SHORTEST_ARC_EPSILON);
	}
	
	public static Quat4d shortestArc(Vector3d v1, Vector3d v2)
	{
		return shortestArc(v1, v2, null, SHORTEST_ARC_EPSILON);
	}
	
	public static Quat4d shortestArc(Vector3d v1, Vector3d v2, double epsilon)
	{
		return shortestArc(v1, v2, null, epsilon);
	}
	
	/**
	 * find unit quaternion that rotates v1n to v2n. if v1n is opposite to v2n, the quaternion is a
	 * half turn about fallbackAxisN.
	 * v1n and v2n are expected to be normalized.
	 * @param v1n
	 * @param v2n
	 * @param fallbackAxisN fallback if v1n opposite to v2n; a vector perpendicular to v1n is used if null
	 * @param epsilon tolerance
	 * @return
	 */
	public static Quat4d shortestArc(Vector3d v1n, Vector3d v2n, Vector3d fallbackAxisN, double epsilon)
	{
		double d = v1n.dot(v2n);

		// Near-opposite vectors are caught here because s below would approach 0 and invs would
		// blow up.
		if (lequal(d, -1.0, epsilon)) // vectors are opposite
		{
			if (fallbackAxisN == null)
				fallbackAxisN = getPlaneVec(v1n);
			// With w = 0 this is a half turn about the axis. The axis must be unit length and
			// perpendicular to v1n, which getPlaneVec provides.
			return new Quat4d(fallbackAxisN.x, fallbackAxisN.y, fallbackAxisN.z, 0);
		} 
		else if (gequal(d, 1.0, epsilon)) // vectors are parallel
		{
			return new Quat4d(0, 0, 0, 1);
		}
		else // general solution
		{
			Vector3d cross = new Vector3d();
			cross.cross(v1n, v2n);

			// s = 2cos(θ/2), so the vector part |cross|/s = sin(θ/2). Rotating x onto y gives
			// (0,0,0.7071,0.7071).
			double s = Math.sqrt(2 * (1 + d));
			double invs = 1 / s;
			return new Quat4d(cross.x * invs, cross.y * invs, cross.z * invs, s * 0.5f);
		}
	}
	
	/**
	 * get the transform to transform one plane onto the other
	 * @param plane1 un-normalized plane
	 * @param plane2 un-normalized plane
	 * @return
	 */
	public static Matrix4d getPlaneToPlaneXform(Plane3d plane1, Plane3d plane2)
	{
		Vector3d normal1 = new Vector3d(plane1.x, plane1.y, plane1.z);
		Vector3d normal2 = new Vector3d(plane2.x, plane2.y, plane2.z);
		// The lengths are taken before normalize overwrites the vectors. They are needed to turn w
		// into a true distance.
		double len1 = normal1.length(), len2 = normal2.length();
		normal1.normalize();
		normal2.normalize();

		Quat4d shortestRot = shortestArc(normal1, normal2);

		// get distances in wc from drawing origin to these planes
		double planeDist1 = -plane1.w / len1;
		// For plane (0,0,1,-2) and plane (0,0,2,-10) the distances are 2 and 5, so the translation
		// is (0,0,3) along normal2.
		double planeDist2 = -plane2.w / len2;
		normal2.scale(planeDist2 - planeDist1);
		Matrix4d mat = new Matrix4d();
		// get rotation
		mat.set(shortestRot);
		// add translation
		mat.m03 = normal2.x;
		mat.m13 = normal2.y;
		mat.m23 = normal2.z;

		return mat;
	}

	/**
	 * get a "World to local" transformation matrix
	 * 
	 * @param localPlane
	 * @return
	 */
	public static Matrix4d getWorldToLocalXform(Plane3d localPlane)
	{
		return Util.getWorldToLocalXform(localPlane);
	}

	/**
	 * get a local to world transformation matrix
	 * 
	 * @param localPlane
	 * @return
	 */
	public static Matrix4d getLocalToWorldXform(Plane3d localPlane)
	{
		return Util.getLocalToWorldXform(localPlane);
	}
	
	/**
	 * find the transformed plane, given the matrix to transform it. this is the
	 * opposite of getLocalToWorldXform(Plane)
	 * 
	 * @param localToWorldXform
	 * @return
	 */
	public static Plane3d getPlane(Matrix4d localToWorldXform)
	{
		return Util.getPlane(localToWorldXform);
	}
	
	//---------------------------------------------------------------------
	// plane tests
	private void testPlane(Vector3d normalDir, double dist)
	{
		normalDir.normalize();
		testPlane(new Plane3d(normalDir.x, normalDir.y, normalDir.z, -dist));
	}

	private void testPlane(double x, double y, double z, double w)
	{
		testPlane(new Plane3d(x, y, z, w));
	}

	private static Matrix4d s_scaleMat1 = Util.scaleMat(-0.34, 34.5, -24.4);
	private static Matrix4d s_scaleMat2 = Util.scaleMat(-0.34, 34.5, -0.244);
	private static Matrix4d s_scaleMat3 = Util.scaleMat(-0.34, 34.5, 0.244);
	private static Matrix4d s_scaleMat4 = Util.scaleMat(-0.34, 34.5, 24.4);

	private void testPlane(Plane3d plane)
	{
		System.out.println("*****normal test*******");
		testPlane1(plane);
		System.out.println("*****random test*******");

		for (int m = 0; m < 1; m++)
		{
			testPlane1(randomlyTransformPlane(plane));
		}
	}

	/**
	 * The plane goes to a matrix and back, and both are printed so a person can compare them.
	 */
	private void testPlane1(Plane3d plane)
	{
		System.out.println("plane1: " + plane);
		Matrix4d xform = getLocalToWorldXform(plane);
		Plane3d plane2 = getPlane(xform);
		System.out.println("plane2: " + plane2);
	}

	private Plane3d randomlyTransformPlane(Plane3d plane)
	{
		Matrix4d xform = new Matrix4d();
		xform.setIdentity();

		for (int m = 0; m < 10; m++)
		{
			// The value rounds to 0..3 and both 2 and 3 rotate. So rotation is picked half the
			// time, scaling a third and translation a sixth.
			int tType = (int) Math.round(Math.random() * 3);
			if (tType == 0)
				xform.mul(Util.translateMat(Math.random() * 50 - 25,
						Math.random() * 50 - 25, Math.random() * 50 - 25));
			else if (tType == 1)
			{
				xform.mul(Util.scaleMat(Math.random() * 3 - 1.5,
						Math.random() * 3 - 1.5, Math.random() * 3 - 1.5));
			}
			else
			{
				xform.mul(Util.rotMat(Math.random() * 2 - 1,
						Math.random() * 2 - 1, Math.random() * 2 - 1,
						Math.random() * 2 * Math.PI - Math.PI));
			}
		}

		return plane.transformBy(xform);
	}

	// using loc1, loc2 and minWidth, find a segment (loc1, loc2) that can handle
	// it. returns null if cannot do it.
	public static double[] getEdgeSegment(LineSeg edge, 
			double loc1, double loc2, final double minEdgeT, final double maxEdgeT, 
			final double minWidth, boolean slide)
	{
		// put locs in proper order
		double[] t = Util.rectify(new double[] { loc1, loc2 });
		loc1 = t[0];
		loc2 = t[1];

		double edgelen = edge.length();
		// This converts a length to edge parameter units: minWidth 2 on a 10-long edge gives 0.2.
		double minWidthT = minWidth / edgelen;

		// off edge?
		if (loc2 <= minEdgeT || loc1 >= maxEdgeT)
			return null;

		if (slide)
		{
			// determine max width and desired width
			double maxEdgeWidthT = maxEdgeT - minEdgeT;
			double widtht = loc2 - loc1;
	
			// The width is capped so the slid interval fits between minEdgeT and maxEdgeT.
			if (widtht > maxEdgeWidthT)
				widtht = maxEdgeWidthT;
	
			// too small? no deal
			if ((widtht < 1e-6) || (widtht < minWidthT))
				return null;
	
			// slide to fit
			if (loc2 > maxEdgeT)
			{
				loc2 = maxEdgeT;
				loc1 = loc2 - widtht;
			}
			else if (loc1 < minEdgeT)
			{
				loc1 = minEdgeT;
				loc2 = loc1 + widtht;
			}
			
			return new double[] { loc1, loc2 };
		}
		else
		{
			// Without sliding, the interval is clipped and may lose width, then fails the minimum
			// width test.
			loc1 = Util.clampT(loc1, minEdgeT, maxEdgeT);
			loc2 = Util.clampT(loc2, minEdgeT, maxEdgeT);
			if(loc1 == loc2)
				return null;
			double widtht = loc2 - loc1;
			if (widtht < 1e-6 || widtht < minWidthT)
				return null;
			return new double[] {loc1, loc2};
		}
	}
}
