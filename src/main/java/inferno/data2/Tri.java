package inferno.data2;

import java.io.Serializable;

/**
 * A triangle of the navigation mesh, with the node (room) it lies in and its terrain.
 */
public class Tri implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Kinds of terrain a triangle can be. */
	public enum Terrain {
		OPEN, STAIR, RAMP
	}

	/** The node this triangle belongs to. */
	public ANode node;
	/** The kind of terrain. */
	public Terrain terrain;
	/** For a ramp, its slope (rise over run). */
	public double actualSlope;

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
}
