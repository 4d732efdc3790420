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
}
