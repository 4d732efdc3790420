package inferno.data2;

/** The tags the simulator itself puts on occupants. */
public enum PredefTag {
	/** The occupant left the model through an exit. */
	EXITED,
	/** The occupant reached a refuge (a goal that counts as completion without exiting). */
	REPORT_REFUGE_REACHED;

	/** The tag for this constant. */
	public Tag tag() {
		return new Tag(name(), true);
	}
}
