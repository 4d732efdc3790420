package inferno.sim;

/** Something the engine advances each step: set up once, then steered and moved until done. */
public interface IAgent {
	/** Sets the agent up before the first step; false if it cannot take part. */
	boolean init(KB kb, Param param);

	/** Chooses the step to take (steering); does not move. */
	void preMove(KB kb, Param param, double dt);

	/** Takes the step chosen in {@link #preMove}. */
	void update(KB kb, Param param, double dt);

	/** Whether the agent has finished (it is skipped from then on). */
	boolean isDone();
}
