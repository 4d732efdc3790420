package merlin.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;

/**
 * A template from which the simulator forms groups of occupants: the occupants given to it, the
 * size a group needs before it sets off (or, per profile, how many members a group needs and
 * takes), whether a group follows a leader (of the leader profile, or the first member), the
 * spacing rules of {@link OccGroupObj} and the behaviour the members follow.
 */
public class OccGroupTypeObj extends NamedObj {
	static final long serialVersionUID = 1L;

	private List<EgressAgent> d_occupants = new ArrayList<>();
	private int d_minSize = 2;
	private LinkedHashMap<OccProfile, int[]> d_counts = new LinkedHashMap<>();
	private boolean d_requiresLeader;
	private OccProfile d_leaderProfile;
	private double d_maxDistance = 2, d_slowdownTime = 5;
	private Behavior d_behavior;

	/** A new OccGroupTypeObj called {@code name}. */
	public OccGroupTypeObj(String name) {
		super(name);
	}

	/** The occupants grouped by this type, in order. */
	public List<EgressAgent> getOccupants() {
		return Collections.unmodifiableList(d_occupants);
	}

	/** Gives the type an occupant (copy on write: clones keep their list). */
	public void addOccupant(EgressAgent a) {
		d_occupants = new ArrayList<>(d_occupants);
		d_occupants.add(a);
		changedEvt();
	}

	/** Members a group needs before it sets off, when it is not counted by profile. */
	public int getMinSize() {
		return d_minSize;
	}

	public void setMinSize(int n) {
		d_minSize = n;
		changedEvt();
	}

	/** Per profile: {members needed, members taken}; empty when groups are counted by size. */
	public Map<OccProfile, int[]> getProfileCounts() {
		return Collections.unmodifiableMap(d_counts);
	}

	/** Whether a group follows a leader. */
	public boolean requiresLeader() {
		return d_requiresLeader;
	}

	/** The profile of a group's leader, or null for its first member. */
	public OccProfile getLeaderProfile() {
		return d_leaderProfile;
	}

	/** The largest gap (m) between members still counted as together. */
	public double getMaxDistance() {
		return d_maxDistance;
	}

	/** The time (s) over which members ahead slow to a stop while a group is strung out. */
	public double getSlowdownTime() {
		return d_slowdownTime;
	}

	/** The members' behaviour; null: leave through any exit. */
	public Behavior getBehavior() {
		return d_behavior;
	}
}
