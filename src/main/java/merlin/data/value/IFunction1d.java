package merlin.data.value;

import java.io.Serializable;

/**
 * A real function of one real variable, as stored in a model (for example speed fraction against
 * density). The simulator's {@link inferno.data2.value.IFunction1d} is the same interface under its
 * second name: every implementation implements that one, so it serves both.
 */
public interface IFunction1d extends Serializable {
	/** The value of the function at x. */
	double get(double x);
}
