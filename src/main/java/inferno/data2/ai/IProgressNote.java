package inferno.data2.ai;

import inferno.sim.KB;

/**
 * A record of how far something (an occupant, a source) had got at one time; the engine compares
 * two to tell whether the simulation is stuck.
 */
public interface IProgressNote {
	/** Whether this note shows progress since {@code old}, an earlier note of the same source. */
	boolean isMakingProgress(KB kb, Object src, IProgressNote old);
}
