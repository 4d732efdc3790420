package inferno.sim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.data.egress.agents.VehicleShape;

/**
 * The body of a vehicle (wheelchair, bed): a polygon about its pivot at the origin, with the
 * places where attending occupants hold it.
 */
public class VehicleBody implements Serializable {
	static final long serialVersionUID = 1L;

	/** The radius of an attending occupant's body in the outer shape. */
	public static final double OCC_RADIUS = 0.24;

	/** The body polygon, counter-clockwise, relative to the pivot. */
	public final Point3d[] points;
	/** The attending occupants' places relative to the pivot. */
	public final Point3d[] attached;
	/** The distance from the pivot to the farthest body corner. */
	public final double radiusUnattached;
	/** The body polygon's area. */
	public final double area;
	/** How an occupant in it is drawn. */
	public final VehicleShape.AnimType animType;

	/** A body with polygon {@code points} and attendants at {@code attached}, drawn as animType. */
	public VehicleBody(Point3d[] points, Point3d[] attached, VehicleShape.AnimType animType) {
		this.points = points.clone();
		this.attached = attached.clone();
		this.animType = animType;
		double r = 0, a = 0;
		for (int i = 0; i < points.length; i++) {
			Point3d p = points[i], q = points[(i + 1) % points.length];
			r = Math.max(r, Math.hypot(p.x, p.y));
			a += p.x * q.y - q.x * p.y;
		}
		radiusUnattached = r;
		area = Math.abs(a) / 2;
	}

	/** The body of the model's vehicle shape vs: its polygon and attendants' places about its pivot. */
	public static VehicleBody of(VehicleShape vs) {
		Point3d pivot = vs.getProperty(VehicleShape.PROP_PIVOT);
		Point3d[] pts = vs.getBodyPoints(), att = vs.getAttachedPositions(0);
		for (int i = 0; i < pts.length; i++) {
			pts[i] = new Point3d(pts[i]);
			pts[i].sub(pivot);
		}
		for (Point3d p : att)
			p.sub(pivot);
		return new VehicleBody(pts, att, vs.getProperty(VehicleShape.PROP_ANIM_TYPE));
	}

	/** The attendants' places relative to the pivot. */
	public List<Point3d> getStaticAttachedAgentsPositions() {
		return Arrays.asList(attached);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VehicleBody && Arrays.equals(points, ((VehicleBody) o).points)
			&& Arrays.equals(attached, ((VehicleBody) o).attached) && animType == ((VehicleBody) o).animType;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(points) * 31 + Arrays.hashCode(attached);
	}

	/**
	 * The counter-clockwise convex hull, in the XY plane at the body's height, of the body points
	 * and of a disc of {@link #OCC_RADIUS} (as 8 points) around each attendant's place.
	 */
	public static Point3d[] calcOuterPoints(Point3d[] body, List<Point3d> attached) {
		List<Point3d> pts = new ArrayList<>(Arrays.asList(body));
		for (Point3d c : attached) {
			for (int k = 0; k < 8; k++) {
				double t = k * Math.PI / 4;
				pts.add(new Point3d(c.x + OCC_RADIUS * Math.cos(t), c.y + OCC_RADIUS * Math.sin(t), c.z));
			}
		}
		pts.sort(Comparator.<Point3d>comparingDouble(p -> p.x).thenComparingDouble(p -> p.y));
		Point3d[] hull = new Point3d[2 * pts.size()];
		int k = 0;
		for (int pass = 0; pass < 2; pass++) {
			int start = k;
			for (int i = 0; i < pts.size(); i++) {
				Point3d p = pts.get(pass == 0 ? i : pts.size() - 1 - i);
				while (k >= start + 2 && cross(hull[k - 2], hull[k - 1], p) <= 0) {
					k--;
				}
				hull[k++] = p;
			}
			k--;
		}
		return Arrays.copyOf(hull, Math.max(k, 1));
	}

	private static double cross(Point3d o, Point3d a, Point3d b) {
		return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
	}
}
