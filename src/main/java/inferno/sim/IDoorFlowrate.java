package inferno.sim;

import inferno.data2.DoorDir;

import java.io.Serializable;

/**
 * How many occupants per second a door lets through. A door with an infinite rate is walked
 * through; one with a finite rate queues its occupants ({@link DoorQueue}).
 */
public interface IDoorFlowrate extends Serializable {
	/** The SFPE maximum specific flow of a door, persons per second per metre of effective width. */
	double SFPE_SPECIFIC_FLOW = 1.32;

	/** Whether the rate is finite (the door queues). */
	boolean isFinite(KB kb);

	/** The rate in persons per second for the given queue and direction. */
	double getMaxFlowrate(KB kb, DoorQueue q, DoorDir dir);

	/** A set rate, the same both ways; +inf for a door without a limit. */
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

	/** The SFPE rate: the maximum specific flow times the door's effective width. */
	class SFPE implements IDoorFlowrate {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isFinite(KB kb) {
			return true;
		}

		@Override
		public double getMaxFlowrate(KB kb, DoorQueue q, DoorDir dir) {
			return SFPE_SPECIFIC_FLOW * q.getEffWidth();
		}
	}
}
