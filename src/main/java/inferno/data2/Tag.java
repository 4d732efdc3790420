package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named mark put on occupants at a time (for instance when they exit). Equal by name.
 */
public class Tag implements Serializable {
	private static final long serialVersionUID = 1L;

	/** What a tag tells about one occupant. */
	public static class TagInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		/** The last time the occupant was tagged; NaN if never. */
		public final double tLastTagged;

		public TagInfo(double tLastTagged) {
			this.tLastTagged = tLastTagged;
		}
	}

	public final String name;
	/** Whether the simulator itself puts the tag on (a {@link PredefTag}). */
	public final boolean predefined;

	/** A tag called name, put on by the simulator itself if predefined. */
	public Tag(String name, boolean predefined) {
		this.name = name;
		this.predefined = predefined;
	}

	/** A predefined tag read back (from a snapshot) is its constant's one instance. */
	private Object readResolve() {
		return predefined ? PredefTag.valueOf(name).tag() : this;
	}

	/** Whether the occupant has been given this tag. */
	public boolean isTagged(OccAgent oa) {
		return Double.isFinite(oa.getTagTime(name));
	}

	/** Marks the occupant with this tag at time t. */
	public void tag(OccAgent oa, double t) {
		oa.setTagTime(name, t);
	}

	/** What this tag says about the occupant. */
	public TagInfo getInfo(OccAgent oa) {
		return new TagInfo(oa.getTagTime(name));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tag && ((Tag) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
