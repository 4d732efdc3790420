package inferno.data2;

/** The tags the simulator itself puts on occupants. */
public enum PredefTag {
	/** The occupant left the model through an exit. */
	EXITED,
	/** The occupant reached a refuge (a goal that counts as completion without exiting). */
	REPORT_REFUGE_REACHED;

	private final Tag d_tag = new Tag(name(), true);

	/** The tag for this constant (one instance, so identity sets of tags hold it once). */
	public Tag tag() {
		return d_tag;
	}
}
