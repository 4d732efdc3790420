package inferno.data2;

/** The animation an occupant is drawn with. */
public enum OccAnim {
	/** Lying on a bed. */
	IDLEBEDFLAT(true),
	/** Sitting in a wheelchair standing still. */
	WHEELCHAIR_IDLE(true),
	/** Moving a wheelchair oneself. */
	MOVE_WHEELCHAIR(false);

	private final boolean d_idle;

	OccAnim(boolean idle) {
		d_idle = idle;
	}

	/** Whether the animation stands still. */
	public boolean isIdle() {
		return d_idle;
	}
}
