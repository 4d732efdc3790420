package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.data2.PolygonShape;
import inferno.sim.OccAgent;

/**
 * The weights of the inverse steering costs for an occupant: seeking its goal, keeping from others
 * and from walls; and how widely it turns at corners (vehicle bodies turn wide).
 */
public class BehaviorWeights {
	/** Weight of the seek (direction) cost. */
	public final double seek;
	/** Weight of the cost of crowding others. */
	public final double separation;
	/** Weight of the cost of nearing walls. */
	public final double wall;
	/** Above 0 the occupant tries wider turns. */
	public final int cornerBehavior;

	public BehaviorWeights(OccAgent oa, IAgentBodyShape shape) {
		boolean vehicle = shape instanceof PolygonShape;
		seek = 1;
		separation = vehicle ? 0.5 : 1;
		wall = 0.5;
		cornerBehavior = vehicle ? 1 : 0;
	}
}
