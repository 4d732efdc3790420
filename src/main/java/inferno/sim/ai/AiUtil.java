package inferno.sim.ai;

import inferno.data2.ai.IGoal;
import inferno.sim.OccAgent;

/** Helpers over an occupant's behaviour. */
public final class AiUtil {
	private AiUtil() {
	}

	/** The goal the occupant pursues now, or null once its behaviour is complete. */
	public static IGoal getCurrentSeek(OccAgent oa) {
		return oa.getAiCore().getGoal();
	}
}
