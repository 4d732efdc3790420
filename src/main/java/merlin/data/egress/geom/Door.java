package merlin.data.egress.geom;

import javax.vecmath.Point3d;

import merlin.data.NamedObj;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A door: a segment on the shared edge of two rooms, or on one room's outer edge, which makes it
 * an exit.
 */
public class Door extends NamedObj implements IEgressComp {
	static final long serialVersionUID = 1L;

	private final Point3d d_p1;
	private final Point3d d_p2;
	private final Room d_room1;
	private final Room d_room2;
	private double d_flowRate = Double.NaN;

	/** A door from {@code p1} to {@code p2} joining {@code room1} to {@code room2}, or an exit of {@code room1} if {@code room2} is null. */
	public Door(String name, Point3d p1, Point3d p2, Room room1, Room room2) {
		super(name);
		d_p1 = new Point3d(p1);
		d_p2 = new Point3d(p2);
		d_room1 = room1;
		d_room2 = room2;
	}

	/** The first end of the door's segment. */
	public Point3d getP1() {
		return new Point3d(d_p1);
	}

	/** The second end of the door's segment. */
	public Point3d getP2() {
		return new Point3d(d_p2);
	}

	/** The door's width. */
	public double getWidth() {
		return d_p1.distance(d_p2);
	}

	/** The room on the first side. */
	public Room getRoom1() {
		return d_room1;
	}

	@Override
	public AABox getBounds() {
		AABox box = new AABox();
		box.add(d_p1);
		box.add(d_p2);
		return box;
	}

	@Override
	public void transform(TransformInfo info) {
		info.getMatrix().transform(d_p1);
		info.getMatrix().transform(d_p2);
		changedEvt();
	}

	/** Whether this door leads out of the building. */
	public boolean isExit() {
		return d_room2 == null;
	}

	/** The door's own flow limit, persons/s; NaN: the simulator's default. */
	public double getFlowRate() {
		return d_flowRate;
	}

	/** Sets the door's flow limit, persons/s (NaN: the simulator's default). */
	public void setFlowRate(double rate) {
		d_flowRate = rate;
		changedEvt();
	}
}
