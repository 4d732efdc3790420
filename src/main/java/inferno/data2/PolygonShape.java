package inferno.data2;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import inferno.sim.VehicleBody;

/**
 * A polygon body: an occupant moving with a vehicle such as a wheelchair or a bed. The body is the
 * vehicle's polygon, or with its attendants attached, the outer hull of the vehicle and their bodies.
 */
public class PolygonShape implements IAgentBodyShape {
	static final long serialVersionUID = 1L;

	/** The pivot's location; shared with the occupant's. */
	public final Point3d loc;
	/** The facing direction; shared with the occupant's. */
	public final Vector3d orient;
	/** The occupant's id (-1 for a shape standing for a profile). */
	public final int id;
	/** The vehicle's body. */
	public final VehicleBody vehicleBody;
	private boolean d_outer;
	private Point3d[] d_points;

	/** The vehicle {@code body} with its pivot at {@code loc}, facing {@code orient}. */
	public PolygonShape(Point3d loc, Vector3d orient, int id, VehicleBody body) {
		this(loc, orient, id, body, false);
	}

	private PolygonShape(Point3d loc, Vector3d orient, int id, VehicleBody body, boolean outer) {
		this.loc = loc;
		this.orient = orient;
		this.id = id;
		this.vehicleBody = body;
		d_outer = outer;
		d_points = getUpdatedPoints(loc, orient, outer);
	}

	/** The vehicle's body. */
	public VehicleBody getVehicleBody() {
		return vehicleBody;
	}

	/** The polygon about the pivot facing +x: the body's, or the outer hull with the attendants. */
	private Point3d[] localPoints(boolean outer) {
		return outer ? VehicleBody.calcOuterPoints(vehicleBody.points, vehicleBody.getStaticAttachedAgentsPositions())
			: vehicleBody.points;
	}

	/** The world points of the polygon with its pivot at pos facing dir (outer: with the attendants). */
	public Point3d[] getUpdatedPoints(Point3d pos, Vector3d dir, boolean outer) {
		double l = Math.hypot(dir.x, dir.y), c = l == 0 ? 1 : dir.x / l, s = l == 0 ? 0 : dir.y / l;
		Point3d[] local = localPoints(outer);
		Point3d[] res = new Point3d[local.length];
		for (int i = 0; i < res.length; i++) {
			Point3d b = local[i];
			res[i] = new Point3d(pos.x + c * b.x - s * b.y, pos.y + s * b.x + c * b.y, pos.z);
		}
		return res;
	}

	/** A copy of the shape with its pivot at pos facing dir. */
	public PolygonShape transform(Point3d pos, Vector3d dir, boolean outer) {
		return new PolygonShape(new Point3d(pos), new Vector3d(dir), id, vehicleBody, outer);
	}

	/** Moves the shape to pos facing dir, with its world points (outer: with the attendants). */
	public void update(Point3d pos, Point3d[] points, Vector3d dir, boolean outer) {
		loc.set(pos);
		orient.set(dir);
		d_points = points;
		d_outer = outer;
	}

	/** The reach of the vehicle from its pivot, without attendants. */
	@Override
	public double getOccRadius() {
		return vehicleBody.radiusUnattached;
	}

	/** Half the width of the polygon across its facing: what a path must keep off walls. */
	@Override
	public double getGeomRadius() {
		double w = 0;
		for (Point3d p : localPoints(d_outer))
			w = Math.max(w, Math.abs(p.y));
		return w;
	}

	@Override
	public double getEnclosingRadius() {
		double r = 0;
		for (Point3d p : localPoints(d_outer))
			r = Math.max(r, Math.hypot(p.x, p.y));
		return r;
	}

	@Override
	public Point3d getLoc() {
		return loc;
	}

	/** A vehicle is as high as a standing person over it (1.8 m). */
	@Override
	public double getHeight() {
		return 1.8;
	}

	@Override
	public IAgentBodyShape orientTo(Vector3d dir) {
		return transform(loc, dir, d_outer);
	}

	@Override
	public IAgentBodyShape moveInDirBy(Vector3d dir, double d) {
		Point3d p = new Point3d(loc);
		double l = dir.length();
		if (l > 0)
			p.scaleAdd(d / l, dir, p);
		return transform(p, orient, d_outer);
	}

	/** The vehicle does not change size: the same body at a copy of the location. */
	@Override
	public IAgentBodyShape adjust(double f) {
		return transform(loc, orient, d_outer);
	}

	/** The plan distance from p to the polygon's outline, negative inside. */
	@Override
	public double getNearDist2d(Point3d p) {
		double d2 = Double.POSITIVE_INFINITY;
		boolean in = false;
		for (int i = 0, n = d_points.length; i < n; i++) {
			Point3d a = d_points[i], b = d_points[(i + 1) % n];
			double dx = b.x - a.x, dy = b.y - a.y, l2 = dx * dx + dy * dy;
			double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / l2));
			double qx = a.x + t * dx - p.x, qy = a.y + t * dy - p.y;
			d2 = Math.min(d2, qx * qx + qy * qy);
			if ((a.y > p.y) != (b.y > p.y) && p.x < a.x + (p.y - a.y) * dx / dy)
				in = !in;
		}
		return in ? -Math.sqrt(d2) : Math.sqrt(d2);
	}

	@Override
	public boolean canTravel360() {
		return false;
	}

	/** The polygon's corners. */
	@Override
	public Point3d[] getExtraVisibilitySourcePoints() {
		return d_points.clone();
	}
}
