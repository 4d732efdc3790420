package inferno.sim;

import java.io.Serializable;

/** The run's parameters (the simulator's settings for one model). */
public class Param implements Serializable {
	private static final long serialVersionUID = 1L;
}
