package inferno.geom;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The straight-line way to a door: at each point, the vector to the nearest point of the door's
 * segment. Its length is a lower bound on the walking distance.
 */
public class NaiveDistanceField implements IValueField<Vector3d>, Serializable {
	private static final long serialVersionUID = 1L;

	private final WingedEdge d_door;

	public NaiveDistanceField(WingedEdge door) {
		d_door = door;
	}

	@Override
	public Vector3d getValue(TriPoint tp) {
		Point3d q = Inter.nearPointOnLineSeg(tp.p, d_door.base.n1.p, d_door.base.n2.p);
		Vector3d v = new Vector3d(q);
		v.sub(tp.p);
		return v;
	}
}
