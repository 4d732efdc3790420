package inferno.data2;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * An upright cylinder body: {@code radius} is the occupant's own, {@code geomRadius} the one used
 * against walls and doors (they differ when the profile sets a width for geometry).
 */
public class CylinderShape implements IAgentBodyShape {
	static final long serialVersionUID = 1L;

	/** The centre of the base; shared with the occupant's location. */
	public final Point3d loc;
	/** The body's radius. */
	public final double radius;
	/** The radius used against the geometry. */
	public final double geomRadius;
	/** The body's height. */
	public final double height;
	/** The facing direction; shared with the occupant's. */
	public final Vector3d orient;
	/** The occupant's id (-1 for a shape standing for a profile). */
	public final int id;

	/** A cylinder at {@code loc} facing {@code orient}. */
	public CylinderShape(Point3d loc, double radius, double geomRadius, double height, Vector3d orient, int id) {
		this.loc = loc;
		this.radius = radius;
		this.geomRadius = geomRadius;
		this.height = height;
		this.orient = orient;
		this.id = id;
	}

	@Override
	public double getOccRadius() {
		return radius;
	}

	@Override
	public double getGeomRadius() {
		return geomRadius;
	}

	@Override
	public double getEnclosingRadius() {
		return radius;
	}

	@Override
	public Point3d getLoc() {
		return loc;
	}

	@Override
	public double getHeight() {
		return height;
	}

	@Override
	public IAgentBodyShape orientTo(Vector3d dir) {
		return new CylinderShape(new Point3d(loc), radius, geomRadius, height, new Vector3d(dir), id);
	}

	@Override
	public IAgentBodyShape moveInDirBy(Vector3d dir, double d) {
		Point3d p = new Point3d(loc);
		double l = dir.length();
		if (l > 0)
			p.scaleAdd(d / l, dir, p);
		return new CylinderShape(p, radius, geomRadius, height, new Vector3d(orient), id);
	}

	@Override
	public IAgentBodyShape adjust(double f) {
		return new CylinderShape(new Point3d(loc), radius * f, geomRadius * f, height, new Vector3d(orient), id);
	}

	@Override
	public double getNearDist2d(Point3d p) {
		return Math.hypot(p.x - loc.x, p.y - loc.y) - radius;
	}

	@Override
	public boolean canTravel360() {
		return true;
	}

	@Override
	public Point3d[] getExtraVisibilitySourcePoints() {
		return new Point3d[0];
	}
}
