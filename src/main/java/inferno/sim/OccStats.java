package inferno.sim;

import inferno.data2.PredefTag;
import inferno.data2.Tag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Summary statistics over occupants (completion times, travel distances) for the run's summary.
 */
public class OccStats implements Serializable {
	private static final long serialVersionUID = 1L;

	// the summary's travel distances
	/** Statistics of the distance walked by the occupants that completed (exited or reached a refuge). */
	public QuantityStats<OccAgent> getTravelDistanceStats(KB kb) {
		Tag exited = kb.getPredefTag(PredefTag.EXITED), refuge = kb.getPredefTag(PredefTag.REPORT_REFUGE_REACHED);
		List<OccAgent> done = new ArrayList<>();
		// An occupant counts as done once either tag has a finite last-tagged time, so one that
		// reached a refuge and then exited is listed once.
		for (OccAgent a : kb.getAllAgentsEver())
			if (Double.isFinite(exited.getInfo(a).tLastTagged) || Double.isFinite(refuge.getInfo(a).tLastTagged))
				done.add(a);
		return QuantityStats.getStats(done, a -> a.getOcc().totalDistanceMeters);
	}

	// the occupants' summary
	/**
	 * @return when oa reached a refuge or else exited, NaN if it did neither
	 */
	public double getCompletionTime(KB kb, OccAgent oa) {
		double t = kb.getPredefTag(PredefTag.REPORT_REFUGE_REACHED).getInfo(oa).tLastTagged;
		// The refuge time wins when both are finite; an occupant that did neither gets the exit
		// tag's last-tagged time, which is then non-finite.
		return Double.isFinite(t) ? t : kb.getPredefTag(PredefTag.EXITED).getInfo(oa).tLastTagged;
	}

	/** The quantity measured on one element. */
	public interface ValueFunction<T> {
		/** @return the value of the quantity for elem */
		double getValue(T elem);
	}

	/**
	 * Minimum, maximum, mean and population standard deviation of a quantity over a list, with the
	 * first elements holding the minimum and the maximum. Over an empty list the numbers are NaN
	 * and the elements null.
	 */
	public static class QuantityStats<T> {
		/** The smallest and largest value, the mean and the population standard deviation. */
		public final double min, max, avg, stddev;
		/** The first elements with the smallest and the largest value. */
		public final T minElement, maxElement;

		private QuantityStats(double min, double max, double avg, double stddev, T minElement, T maxElement) {
			this.min = min;
			this.max = max;
			this.avg = avg;
			this.stddev = stddev;
			this.minElement = minElement;
			this.maxElement = maxElement;
		}

		/**
		 * @return the statistics of func over elems
		 */
		public static <T> QuantityStats<T> getStats(List<T> elems, ValueFunction<T> func) {
			// Without this early return, vals[0] below would throw on the empty array.
			if (elems.isEmpty())
				return new QuantityStats<>(Double.NaN, Double.NaN, Double.NaN, Double.NaN, null, null);
			double[] vals = new double[elems.size()];
			int iMin = 0, iMax = 0;
			double sum = 0;
			for (int i = 0; i < vals.length; i++) {
				vals[i] = func.getValue(elems.get(i));
				sum += vals[i];
				// Strict comparisons keep the first index on ties, so minElement and maxElement
				// are the first elements holding those values.
				if (vals[i] < vals[iMin])
					iMin = i;
				if (vals[i] > vals[iMax])
					iMax = i;
			}
			// Population statistics divide by n, not n - 1: values 1, 2 and 3 give mean 2 and
			// stddev sqrt(2/3), about 0.816.
			double avg = sum / vals.length;
			double sq = 0;
			for (double v : vals)
				sq += (v - avg) * (v - avg);
			return new QuantityStats<>(vals[iMin], vals[iMax], avg, Math.sqrt(sq / vals.length),
					elems.get(iMin), elems.get(iMax));
		}
	}
}
