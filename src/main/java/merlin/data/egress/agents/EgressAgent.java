package merlin.data.egress.agents;

import java.util.Random;

import merlin.data.NamedObj;
import merlin.data.egress.geom.Room;
import merlin.data.egress.scripting.Behavior;

/**
 * An occupant placed in the model: its profile, where it stands, the seed its profile values are
 * drawn with and the seed of its initial orientation.
 */
public class EgressAgent extends NamedObj {
	static final long serialVersionUID = 1L;

	private static final Random s_seeds = new Random();

	private OccProfile d_profile;
	private OccLocation d_loc;
	private long d_profileSeed;
	private long d_orientSeed;
	private Behavior d_behavior;

	/** An occupant of profile {@code profile} at {@code loc}, with new seeds. */
	public EgressAgent(String name, OccProfile profile, OccLocation loc) {
		super(name);
		d_profile = profile;
		d_loc = loc;
		newProfileSeed();
		d_orientSeed = nextSeed();
	}

	private static long nextSeed() {
		synchronized (s_seeds) {
			return s_seeds.nextLong();
		}
	}

	/** The occupant's profile. */
	public OccProfile getProfile() {
		return d_profile;
	}

	/** Gives the occupant another profile. */
	public void setProfile(OccProfile profile) {
		d_profile = profile;
		changedEvt();
	}

	/** Draws a new seed for the occupant's profile values. */
	public void newProfileSeed() {
		d_profileSeed = nextSeed();
		changedEvt();
	}

	/** The seed the occupant's profile values are drawn with. */
	public long getProfileSeed() {
		return d_profileSeed;
	}

	/** Where the occupant stands. */
	public OccLocation getLocInfo() {
		return d_loc;
	}

	/** Moves the occupant. */
	public void setLocation(OccLocation loc) {
		d_loc = loc;
		changedEvt();
	}

	/** The room the occupant stands in. */
	public Room getRoom() {
		return d_loc.getRoom();
	}

	/** The seed of the occupant's initial orientation. */
	public long getOrientSeed() {
		return d_orientSeed;
	}

	/** Sets the seed of the occupant's initial orientation. */
	public void setOrientSeed(long seed) {
		d_orientSeed = seed;
		changedEvt();
	}

	/** The occupant's behaviour; null: leave through any exit. */
	public Behavior getBehavior() {
		return d_behavior;
	}

	/** Gives the occupant a behaviour (null: leave through any exit). */
	public void setBehavior(Behavior b) {
		d_behavior = b;
		changedEvt();
	}
}
