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
}
