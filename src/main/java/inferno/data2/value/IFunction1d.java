package inferno.data2.value;

/**
 * A real function of one real variable, as the simulator uses it. It is the model's
 * {@link merlin.data.value.IFunction1d} under a second name; implementations implement this one.
 */
public interface IFunction1d extends merlin.data.value.IFunction1d {
}
