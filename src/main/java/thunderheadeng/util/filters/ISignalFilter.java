package thunderheadeng.util.filters;

/** A filter over a sampled signal: each call takes the next sample and returns the filtered value. */
public interface ISignalFilter {
	double filter(double x);
}
