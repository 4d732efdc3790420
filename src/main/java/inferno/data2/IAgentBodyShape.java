package inferno.data2;

import java.io.Serializable;

/** The body of a simulated occupant, as placed in the world. */
public interface IAgentBodyShape extends Serializable {
	/** The radius of the occupant's own body (shoulder width / 2 for a cylinder). */
	double getOccRadius();
}
