package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;

/**
 * A triangle of the navigation mesh, with the node (room) it lies in and its terrain. Its corners
 * {@code v} run counter-clockwise seen from above; {@code eu[i]} is the edge from v[i] to v[i+1].
 */
public class Tri implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Kinds of terrain a triangle can be. */
	public enum Terrain {
		OPEN("Open"), STAIR("Stair"), RAMP("Ramp");

		/** The name the occupants' output gives the terrain. */
		public final String description;

		Terrain(String description) {
			this.description = description;
		}
	}

	/** The node this triangle belongs to. */
	public ANode node;
	/** The kind of terrain. */
	public Terrain terrain;
	/** For a ramp, its slope (rise over run). */
	public double actualSlope;
	/** Index in the mesh's triangle array. */
	public int id;
	/** Corners, counter-clockwise from above. */
	public final Mesh.Vert[] v = new Mesh.Vert[3];
	/** Edges: eu[i] runs from v[i] to v[i+1]. */
	public final WingedEdgeUse[] eu = new WingedEdgeUse[3];

	/** The triangle's plane (set when the mesh is built). */
	public Plane3d plane;

	private SpeedModifier d_speedModifier;

	public Tri(ANode node, Terrain terrain, double actualSlope, SpeedModifier speedModifier) {
		this.node = node;
		this.terrain = terrain;
		this.actualSlope = actualSlope;
		d_speedModifier = speedModifier;
	}

	/** How this triangle's terrain changes an occupant's speed. */
	public SpeedModifier getSpeedModifier() {
		return d_speedModifier;
	}

	/** Whether p lies in the triangle seen from above (its edges included). */
	public boolean containsExact(Point3d p) {
		for (int i = 0; i < 3; i++) {
			if (Mesh.side(v[i].p, v[(i + 1) % 3].p, p) < -1e-9)
				return false;
		}
		return true;
	}

	/** The triangle's centre. */
	public Point3d centroid() {
		Point3d c = new Point3d(v[0].p);
		c.add(v[1].p);
		c.add(v[2].p);
		c.scale(1.0 / 3);
		return c;
	}

	/** The height of the triangle's plane above (x, y). */
	public double zAt(double x, double y) {
		Point3d a = v[0].p, b = v[1].p, c = v[2].p;
		double det = (b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y);
		double u = ((x - a.x) * (c.y - a.y) - (c.x - a.x) * (y - a.y)) / det;
		double w = ((b.x - a.x) * (y - a.y) - (x - a.x) * (b.y - a.y)) / det;
		return a.z + u * (b.z - a.z) + w * (c.z - a.z);
	}

	/** Area seen from above. */
	public double area() {
		return 0.5 * Mesh.side(v[0].p, v[1].p, v[2].p);
	}

	@Override
	public String toString() {
		return "Tri[" + id + " " + node + "]";
	}
}
