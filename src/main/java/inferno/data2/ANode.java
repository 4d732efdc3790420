package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the navigation graph: a room (of which a stair is one kind) or a door.
 */
public class ANode implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The step geometry if this node is a stair, else null. */
	public StairData stairData;
	/** The name the model gives the room or door. */
	public final String name;

	private final boolean d_isDoor;
	private final Tri.Terrain d_terrain;
	private final List<WingedEdge> d_doorEdges = new ArrayList<>();
	private double d_area;

	/**
	 * @param name the model's name for it
	 * @param isDoor whether it is a door (else a room)
	 * @param terrain a room's terrain (OPEN for doors)
	 */
	public ANode(String name, boolean isDoor, Tri.Terrain terrain) {
		this.name = name;
		d_isDoor = isDoor;
		d_terrain = terrain;
	}

	public boolean isDoor() {
		return d_isDoor;
	}

	public Tri.Terrain getTerrain() {
		return d_terrain;
	}

	/** A room's floor area in m² (the sum of its triangles); 0 for a door. */
	public double getArea() {
		return d_area;
	}

	/** A door's width: the length of its edges. */
	public double getWidth() {
		double w = 0;
		for (WingedEdge e : d_doorEdges)
			w += e.length();
		return w;
	}

	/** For a door, its edges; for a room, the door edges on its boundary. */
	public List<WingedEdge> getDoorEdges() {
		return d_doorEdges;
	}

	/** Called by the mesh builder as it joins the mesh. */
	void addArea(double a) {
		d_area += a;
	}

	@Override
	public String toString() {
		return (d_isDoor ? "Door[" : "Room[") + name + "]";
	}
}
