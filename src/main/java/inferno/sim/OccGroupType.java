package inferno.sim;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A template the simulator forms groups by. Each step the occupants given to it, in the order
 * given, join the first group of the type that can take them (by its preferred count of their
 * profile, or while it is short of its minimum size) or start a new one, and follow the type's
 * behaviour from then on. An occupant of a profile the type has no count for moves alone.
 */
public class OccGroupType implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The type's name. */
	public final String name;
	private final double d_maxDistance, d_slowdownTime;
	private final boolean d_requiresLeader;
	private final int d_minSize;
	private final Map<OccProfileSim, Integer> d_minCounts, d_prefCounts;
	private final OccProfileSim d_leaderProfile;
	private final BehaviorSim d_behavior;
	private final Color d_color;
	private final List<OccAgent> d_waiting = new ArrayList<>();
	private final List<OccGroup> d_groups = new ArrayList<>();

	/**
	 * @param minSize members a group needs before it sets off, when counted by size
	 * @param minCounts members of each profile a group needs before it sets off, or null to count by size
	 * @param prefCounts members of each profile a group takes (with minCounts), or null
	 * @param leaderProfile the profile of the leader when one is required (null: the first member)
	 * @param behavior what the members do
	 */
	public OccGroupType(String name, double maxDistance, double slowdownTime, boolean requiresLeader, int minSize,
			Map<OccProfileSim, Integer> minCounts, Map<OccProfileSim, Integer> prefCounts, OccProfileSim leaderProfile,
			BehaviorSim behavior, Color color) {
		this.name = name;
		d_maxDistance = maxDistance;
		d_slowdownTime = slowdownTime;
		d_requiresLeader = requiresLeader;
		d_minSize = minSize;
		d_minCounts = minCounts;
		d_prefCounts = prefCounts;
		d_leaderProfile = leaderProfile;
		d_behavior = behavior;
		d_color = color;
	}

	/** Gives the type an occupant to place in one of its groups. */
	public void addOcc(OccAgent a) {
		d_waiting.add(a);
	}

	/** Places the occupants given since the last step; new groups join the KB's groups. */
	public void update(KB kb) {
		for (Iterator<OccAgent> it = d_waiting.iterator(); it.hasNext();) {
			OccAgent a = it.next();
			it.remove();
			if (a.isDone() || a.getOcc().occupantGroup != null
					|| d_prefCounts != null && d_prefCounts.getOrDefault(a.getOcc().parentProfile, 0) <= 0)
				continue;
			OccGroup g = null;
			for (OccGroup o : d_groups)
				if (o.canJoin(a)) {
					g = o;
					break;
				}
			if (g == null) {
				int id = kb.getOccupantGroups().size();
				g = new OccGroup(id, d_maxDistance, d_slowdownTime, d_requiresLeader, d_minSize, d_minCounts, d_prefCounts,
						d_leaderProfile, groupColor(id), d_color);
				g.type = this;
				g.behavior = d_behavior;
				d_groups.add(g);
				kb.getOccupantGroups().add(g);
			}
			g.joinInstantly(a);
			a.getAiCore().follow(kb, a, d_behavior);
		}
	}

	/** The drawing colour of group id: hues spread around the colour wheel. */
	public static Color groupColor(int id) {
		return Color.getHSBColor((float) (id * 0.618034 % 1), 0.7f, 0.9f);
	}
}
