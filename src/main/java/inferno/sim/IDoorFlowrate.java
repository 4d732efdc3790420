package inferno.sim;

import inferno.data2.DoorDir;

import java.io.Serializable;

/** How many occupants per second a door's queue lets through. */
public interface IDoorFlowrate extends Serializable {
	/** Whether the flow is limited at all. */
	boolean isFinite(KB kb);

	/** The most occupants per second the queue releases in direction dir. */
	double getMaxFlowrate(KB kb, DoorQueue q, DoorDir dir);

	/** A set flow rate, persons/s. */
	class Fixed implements IDoorFlowrate {
		private static final long serialVersionUID = 1L;
		private final double d_rate;

		public Fixed(double rate) {
			d_rate = rate;
		}

		@Override
		public boolean isFinite(KB kb) {
			return true;
		}

		@Override
		public double getMaxFlowrate(KB kb, DoorQueue q, DoorDir dir) {
			return d_rate;
		}
	}

	/** A flow proportional to the door's effective width (SFPE: 1.32 persons/s per metre). */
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
