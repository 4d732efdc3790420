package merlin.data;

import java.util.ArrayList;
import java.util.List;

import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.Room;
import merlin.data.egress.scripting.Behavior;

/**
 * An occupant source: from a start time it adds occupants at random free places in a room, at a
 * rate, until it has added its count; each gets one of its profiles and one of its behaviours.
 */
public class OccSourceObj extends NamedObj {
	static final long serialVersionUID = 1L;

	private Room d_room;
	private double d_rate = 1, d_tStart;
	private int d_count = 1;
	private List<OccProfile> d_profiles = new ArrayList<>();
	private List<Behavior> d_behaviors = new ArrayList<>();

	/** A new OccSourceObj called {@code name}. */
	public OccSourceObj(String name) {
		super(name);
	}

	/** Sets the room occupants appear in, the rate (occupants/s), how many and from when (s). */
	public void set(Room room, double rate, int count, double tStart) {
		d_room = room;
		d_rate = rate;
		d_count = count;
		d_tStart = tStart;
		changedEvt();
	}

	/** Gives the source its profiles and behaviours, drawn from evenly (no behaviour: leave by any exit). */
	public void setMix(List<OccProfile> profiles, List<Behavior> behaviors) {
		d_profiles = new ArrayList<>(profiles);
		d_behaviors = new ArrayList<>(behaviors);
		changedEvt();
	}

	public Room getRoom() {
		return d_room;
	}

	public double getRate() {
		return d_rate;
	}

	public int getCount() {
		return d_count;
	}

	public double getStartTime() {
		return d_tStart;
	}

	public List<OccProfile> getProfiles() {
		return d_profiles;
	}

	public List<Behavior> getBehaviors() {
		return d_behaviors;
	}
}
