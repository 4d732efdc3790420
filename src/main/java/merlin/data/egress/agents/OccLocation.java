package merlin.data.egress.agents;

import java.io.Serializable;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.Room;

/** Where an occupant stands: a room and a point on its floor. Immutable. */
public final class OccLocation implements Serializable {
	static final long serialVersionUID = 1L;

	private final Room d_room;
	private final Point3d d_point;

	/** The point {@code point} in {@code room}. */
	public OccLocation(Room room, Point3d point) {
		d_room = room;
		d_point = new Point3d(point);
	}

	/** The room. */
	public Room getRoom() {
		return d_room;
	}

	/** The point (a copy). */
	public Point3d getPoint() {
		return new Point3d(d_point);
	}
}
