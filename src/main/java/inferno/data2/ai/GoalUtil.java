package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.PredefTag;
import inferno.sim.ElevatorModel;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.PathFollow;
import merlin.data.egress.geom.Door;
import merlin.data.egress.scripting.Behavior;

import java.util.ArrayList;
import java.util.List;

/** Helpers over occupants' goals. */
public final class GoalUtil {
	private GoalUtil() {
	}

	/** The distance left along the occupant's path to its current goal (its estimated tail included); +inf without a path. */
	public static double distToGoal(OccAgent oa) {
		PathFollow pf = oa.getPathFollow();
		return pf == null ? Double.POSITIVE_INFINITY : pf.getRemainingDistance(oa, true);
	}

	/**
	 * The goals of a model behaviour, in order: an exit goal for each exit step (its doors by name,
	 * any exit when it lists none), a room goal and a refuge-reached tag for each refuge step, an
	 * elevator goal for each elevator step. No behaviour, or one without goals, means leaving through
	 * any exit. An assist step assists the clients of the team of its name.
	 */
	public static List<IGoal> goalsFor(Behavior b, KB kb) {
		List<IGoal> res = new ArrayList<>();
		for (Behavior.Goal g : b == null ? List.<Behavior.Goal>of() : b.getGoals()) {
			if (g.team != null)
				res.add(new AssistOccupantsGoal(team(kb, g.team.getName())));
			else if (g.elevator != null) {
				ElevatorModel.Elevator el = null;
				for (ElevatorModel.Elevator e : kb.getElevatorModel().getElevators())
					if (e.name.equals(g.elevator.getName()))
						el = e;
				if (el == null)
					throw new IllegalArgumentException("no elevator called " + g.elevator.getName());
				res.add(new ElevatorGoal(el));
			} else if (g.refuge != null) {
				res.add(new GotoRoomGoal(node(kb, g.refuge.getName())));
				res.add(new ChangeTagGoal(kb.getPredefTag(PredefTag.REPORT_REFUGE_REACHED)));
			} else if (g.exits.isEmpty())
				res.add(new ExitGoal(null));
			else {
				List<ANode> doors = new ArrayList<>();
				for (Door d : g.exits)
					doors.add(node(kb, d.getName()));
				res.add(new ExitGoal(doors));
			}
		}
		if (res.isEmpty())
			res.add(new ExitGoal(null));
		return res;
	}

	private static AssistedEvacTeam team(KB kb, String name) {
		for (AssistedEvacTeam t : kb.getAssistedEvacTeams())
			if (t.name.equals(name))
				return t;
		throw new IllegalArgumentException("no assisted evacuation team called " + name);
	}

	private static ANode node(KB kb, String name) {
		for (ANode n : kb.getNodes())
			if (n.name.equals(name))
				return n;
		throw new IllegalArgumentException("no room or door called " + name);
	}
}
