package inferno.sim;

import inferno.data2.ANode;

import java.util.List;

/** An agent leading others that move as one formation with it (a bed or wheelchair with its attendants). */
public interface IFormationLeaderAgent {
	/** The agents of the formation, the leader included. */
	List<OccAgent> getFormation();

	/** Whether the formation may pass the door without waiting for its flow rate. */
	boolean isFreePassDoor(DoorQueue q);

	/** Whether part of the formation is already in node n. */
	boolean isPartiallyInNodeFormation(ANode n);
}
