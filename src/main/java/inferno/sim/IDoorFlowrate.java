package inferno.sim;

import inferno.data2.DoorDir;

import java.io.Serializable;

/**
 * How many occupants per second a door's queue lets through. A door with an infinite rate is walked
 * through; one with a finite rate queues its occupants ({@link DoorQueue}).
 */
public interface IDoorFlowrate extends Serializable {
	/** The SFPE maximum specific flow of a door, persons per second per metre of effective width. */
	double SFPE_SPECIFIC_FLOW = 1.32;

	/** Whether the flow is limited at all. */
	boolean isFinite(KB kb);

	/** The most occupants per second the queue releases in direction dir. */
	double getMaxFlowrate(KB kb, DoorQueue q, DoorDir dir);

	/** A set flow rate, persons/s, the same both ways; +inf for a door without a limit. */
	class Fixed implements IDoorFlowrate {
		private static final long serialVersionUID = 1L;
		private final double d_rate;

		public Fixed(double rate) {
			d_rate = rate;
		}

		@Override
		public boolean isFinite(KB kb) {
			return !Double.isInfinite(d_rate);
		}

		@Override
		public double getMaxFlowrate(KB kb, DoorQueue q, DoorDir dir) {
			return d_rate;
		}
	}

	/** A flow proportional to the door's effective width (SFPE: {@link #SFPE_SPECIFIC_FLOW}). */
	class SpecificFlow implements IDoorFlowrate {
		private static final long serialVersionUID = 1L;
		private final double d_perMetre;

		public SpecificFlow(double perMetre) {
			d_perMetre = perMetre;
		}

		@Override
		public boolean isFinite(KB kb) {
			return true;
		}

		@Override
		public double getMaxFlowrate(KB kb, DoorQueue q, DoorDir dir) {
			return d_perMetre * q.getEffWidth();
		}
	}
}
