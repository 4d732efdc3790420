package merlin.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.scripting.Behavior;

/**
 * A group of occupants that move together: its members, an optional leader they follow, the
 * largest gap (m) between members still counted as together, the time (s) over which members
 * ahead slow to a stop while the group is strung out, and the behaviour the members follow
 * (null: leave through any exit).
 */
public class OccGroupObj extends NamedObj {
	static final long serialVersionUID = 1L;

	private List<EgressAgent> d_members = new ArrayList<>();
	private EgressAgent d_leader;
	private double d_maxDistance = 2, d_slowdownTime = 5;
	private Behavior d_behavior;

	/** A new OccGroupObj called {@code name}. */
	public OccGroupObj(String name) {
		super(name);
	}

	/** The members, in order. */
	public List<EgressAgent> getMembers() {
		return Collections.unmodifiableList(d_members);
	}

	/** Adds a member (copy on write: clones keep their list). */
	public void addMember(EgressAgent a) {
		d_members = new ArrayList<>(d_members);
		d_members.add(a);
		changedEvt();
	}

	/** The member the others follow, or null for none. */
	public EgressAgent getLeader() {
		return d_leader;
	}

	public void setLeader(EgressAgent a) {
		d_leader = a;
		changedEvt();
	}

	/** The largest gap (m) between members still counted as together. */
	public double getMaxDistance() {
		return d_maxDistance;
	}

	/** The time (s) over which members ahead slow to a stop while the group is strung out. */
	public double getSlowdownTime() {
		return d_slowdownTime;
	}

	/** Sets the largest gap (m) and the slow-down time (s). */
	public void setSpacing(double maxDistance, double slowdownTime) {
		d_maxDistance = maxDistance;
		d_slowdownTime = slowdownTime;
		changedEvt();
	}

	/** The members' behaviour; null: leave through any exit. */
	public Behavior getBehavior() {
		return d_behavior;
	}
}
