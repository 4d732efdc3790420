package inferno.data2.ai;

import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.simple.MoveToGoal;

/**
 * Assist the clients of a team: ask the team for a client, go to the place reserved at it, attach
 * there and move with the client until it is out (or its behaviour is complete), then ask for the
 * next. Complete once the team has no client left with a free place.
 */
public class AssistOccupantsGoal implements IGoal {
	private static final long serialVersionUID = 1L;

	/** How near its place an assistant attaches (m). */
	public static final double ATTACH_DIST = 0.5;

	/** The team the occupant assists for. */
	public final AssistedEvacTeam team;
	private OccAgent d_client;
	private boolean d_attached;

	public AssistOccupantsGoal(AssistedEvacTeam team) {
		this.team = team;
	}

	/** The assistant stands until the team gives it a client. */
	@Override
	public ISteeringBehavior createSteering(KB kb, OccAgent oa) {
		return null;
	}

	@Override
	public boolean update(KB kb, OccAgent oa) {
		OccAgent c = team.getClient(oa);
		if (c != d_client) {
			d_client = c;
			d_attached = false;
			oa.setSteeringBehavior(kb, c == null ? null : approach(kb, oa, c));
		}
		if (c == null) {
			if (!team.hasClientsLeft())
				return true;
			team.requestClient(oa);
			return false;
		}
		AssistedEvacClientAgent m = c.getAssistedEvacClientModule().get();
		if (m.isServed()) {
			team.release(oa);
			d_client = null;
			oa.setSteeringBehavior(kb, null);
		} else if (!d_attached && oa.getPos().distance(m.getAttachedAgentsPos(oa).getTriPoint().p) < ATTACH_DIST) {
			m.attach(kb, oa);
			d_attached = true;
		}
		return false;
	}

	/** The way to the place reserved at client c (it stands still until its places are taken). */
	private static ISteeringBehavior approach(KB kb, OccAgent oa, OccAgent c) {
		ITpSource place = c.getAssistedEvacClientModule().get().getAttachedAgentsPos(oa);
		Shortest planner = new Shortest(new PathGen.PointGoal(place));
		if (!kb.getParams().reactive_steering)
			return new MoveToGoal(kb, oa, planner);
		return new Seek(kb, oa, planner, ATTACH_DIST / 2);
	}
}
