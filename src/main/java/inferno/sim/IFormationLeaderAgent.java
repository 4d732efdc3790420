package inferno.sim;

import inferno.data2.ANode;

import java.util.List;

/** An agent that moves with others in a formation (a bed and its carriers); doors pass it as one. */
public interface IFormationLeaderAgent {
	/** The agents of the formation, leader included. */
	List<OccAgent> getFormation();

	/** Whether the formation passes the door without waiting for its flow rate. */
	boolean isFreePassDoor(DoorQueue q);

	/** Whether part of the formation is already in node. */
	boolean isPartiallyInNodeFormation(ANode node);
}
