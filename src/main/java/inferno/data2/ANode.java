package inferno.data2;

import java.io.Serializable;

/**
 * A node of the navigation graph: a room (of which a stair is one kind) or a door.
 */
public class ANode implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The step geometry if this node is a stair, else null. */
	public StairData stairData;
}
