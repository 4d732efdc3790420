package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * An edge of the navigation mesh with the (up to) two triangles on its sides. It is a door when
 * {@code data.node} is a door node: between two rooms, or an exit when it has one side only.
 * Without a door it is internal (two sides in one room) or a boundary (a wall: one side).
 */
public class WingedEdge implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The segment of an edge between its two mesh vertices. */
	public static class Seg implements Serializable {
		private static final long serialVersionUID = 1L;
		public final Mesh.Vert n1, n2;

		public Seg(Mesh.Vert n1, Mesh.Vert n2) {
			this.n1 = n1;
			this.n2 = n2;
		}

		/** The segment's midpoint. */
		public Point3d midpoint() {
			Point3d m = new Point3d();
			m.interpolate(n1.p, n2.p, 0.5);
			return m;
		}
	}

	/** What the edge belongs to besides the mesh: the door node, or null. */
	public static class Data implements Serializable {
		private static final long serialVersionUID = 1L;
		public ANode node;
		/** Whether the edge is a virtual transport edge from an elevator car to its target level's car (node: the target's door). */
		public boolean transport;
	}

	/** Index in the mesh's edge array. */
	public int id;
	public final Seg base;
	public Tri t1, t2;
	public final Data data = new Data();

	public WingedEdge(int id, Mesh.Vert n1, Mesh.Vert n2) {
		this.id = id;
		base = new Seg(n1, n2);
	}

	public Mesh.Vert v1() {
		return base.n1;
	}

	public Mesh.Vert v2() {
		return base.n2;
	}

	public double length() {
		return base.n1.p.distance(base.n2.p);
	}

	public boolean isDoor() {
		return data.node != null;
	}

	public boolean isExit() {
		return isDoor() && t2 == null;
	}

	/** A wall: one side and no door. */
	public boolean isBoundary() {
		return t2 == null && !isDoor();
	}

	/** Two sides in one room, no door. */
	public boolean isInternal() {
		return t2 != null && !isDoor();
	}

	/** The door into an elevator car (not a virtual transport edge). */
	public boolean isElevatorDoor() {
		return isDoor() && !data.transport && data.node.elevatorDoorLevel != null;
	}

	/** A door that takes occupants on by elevator: a virtual transport edge, or the door into a car. */
	public boolean isTransportDoor() {
		return data.transport || isElevatorDoor();
	}

	public ANode getNode1() {
		return t1.node;
	}

	public ANode getNode2() {
		return t2 == null ? null : t2.node;
	}

	/** The node on the other side from n (null beyond an exit). */
	public ANode getAdjNode(ANode n) {
		return n == getNode1() ? getNode2() : getNode1();
	}

	/** The triangle on the other side from t. */
	public Tri getAdjTri(Tri t) {
		return t == t1 ? t2 : t1;
	}

	/** The direction of a crossing that ends in t (null t: out of an exit). */
	public DoorDir getDir(Tri t) {
		return t == t2 ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
	}

	/** The direction of a crossing that ends in node n (null n: out of an exit). */
	public DoorDir getDir(ANode n) {
		return n == getNode2() ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
	}

	/** The direction that leaves the model through this exit. */
	public DoorDir getExitDir() {
		return DoorDir.POSITIVE;
	}

	public Tri getDestTri(DoorDir dir) {
		return dir == DoorDir.POSITIVE ? t2 : t1;
	}

	public Tri getSrcTri(DoorDir dir) {
		return dir == DoorDir.POSITIVE ? t1 : t2;
	}

	public ANode getDestNode(DoorDir dir) {
		return dir == DoorDir.POSITIVE ? getNode2() : getNode1();
	}
}
