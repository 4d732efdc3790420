package inferno.data2;

/**
 * A direction of travel across a door edge. POSITIVE crosses from the edge's first triangle into its
 * second ({@link WingedEdge#t1} to {@link WingedEdge#t2}); leaving through an exit is POSITIVE.
 */
public enum DoorDir {
	POSITIVE, NEGATIVE;

	/** The other direction. */
	public DoorDir opposite() {
		return this == POSITIVE ? NEGATIVE : POSITIVE;
	}

	/** The direction that leaves the model through the given exit door node. */
	public static DoorDir getExitDir(ANode exitDoor) {
		return exitDoor.getDoorEdges().get(0).getExitDir();
	}
}
