package inferno.data2;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import inferno.sim.VehicleBody;

/** A polygon body: an occupant moving with a vehicle such as a wheelchair or a bed. */
public class PolygonShape implements IAgentBodyShape {
	static final long serialVersionUID = 1L;

	/** The pivot's location; shared with the occupant's. */
	public final Point3d loc;
	/** The facing direction; shared with the occupant's. */
	public final Vector3d orient;
	/** The occupant's id (-1 for a shape standing for a profile). */
	public final int id;
	/** The vehicle's body. */
	public final VehicleBody body;

	/** The vehicle {@code body} with its pivot at {@code loc}, facing {@code orient}. */
	public PolygonShape(Point3d loc, Vector3d orient, int id, VehicleBody body) {
		this.loc = loc;
		this.orient = orient;
		this.id = id;
		this.body = body;
	}

	/** The reach of the vehicle from its pivot, without attendants. */
	@Override
	public double getOccRadius() {
		return body.radiusUnattached;
	}

	@Override
	public double getGeomRadius() {
		return body.radiusUnattached;
	}

	@Override
	public double getEnclosingRadius() {
		return body.radiusUnattached;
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
		return new PolygonShape(new Point3d(loc), new Vector3d(dir), id, body);
	}

	@Override
	public IAgentBodyShape moveInDirBy(Vector3d dir, double d) {
		Point3d p = new Point3d(loc);
		double l = dir.length();
		if (l > 0)
			p.scaleAdd(d / l, dir, p);
		return new PolygonShape(p, new Vector3d(orient), id, body);
	}

	/** The vehicle does not change size: the same body at a copy of the location. */
	@Override
	public IAgentBodyShape adjust(double f) {
		return new PolygonShape(new Point3d(loc), new Vector3d(orient), id, body);
	}

	/** Measured to the enclosing circle. */
	@Override
	public double getNearDist2d(Point3d p) {
		return Math.hypot(p.x - loc.x, p.y - loc.y) - body.radiusUnattached;
	}

	@Override
	public boolean canTravel360() {
		return false;
	}

	/** The body's corners, placed at the location and turned to the facing (body x along the facing). */
	@Override
	public Point3d[] getExtraVisibilitySourcePoints() {
		double l = Math.hypot(orient.x, orient.y), c = l == 0 ? 1 : orient.x / l, s = l == 0 ? 0 : orient.y / l;
		Point3d[] res = new Point3d[body.points.length];
		for (int i = 0; i < res.length; i++) {
			Point3d b = body.points[i];
			res[i] = new Point3d(loc.x + c * b.x - s * b.y, loc.y + s * b.x + c * b.y, loc.z);
		}
		return res;
	}
}
