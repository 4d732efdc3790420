package thunderheadeng.util.filters;

/**
 * A filter over a stream of samples taken at a fixed rate.
 */
public interface ISignalFilter {
	/** Feeds the next sample and returns the filtered value. */
	double filter(double x);
}
