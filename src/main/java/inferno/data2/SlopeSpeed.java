package inferno.data2;

import java.io.Serializable;
import java.util.Objects;

import inferno.data2.value.IFunction1d;

/**
 * How an occupant's speed depends on a slope (stairs or ramp), going up and going down: a speed
 * fraction against slope and a fundamental diagram (speed fraction against density) for each way.
 * Equal curves give equal values, so profiles can share one instance.
 */
public class SlopeSpeed implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Speed fraction against slope, going up. */
	public final IFunction1d fracUp;
	/** Speed fraction against density, going up. */
	public final IFunction1d fundUp;
	/** Speed fraction against slope, going down. */
	public final IFunction1d fracDown;
	/** Speed fraction against density, going down. */
	public final IFunction1d fundDown;

	public SlopeSpeed(IFunction1d fracUp, IFunction1d fundUp, IFunction1d fracDown, IFunction1d fundDown) {
		this.fracUp = fracUp;
		this.fundUp = fundUp;
		this.fracDown = fracDown;
		this.fundDown = fundDown;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SlopeSpeed))
			return false;
		SlopeSpeed s = (SlopeSpeed) o;
		return Objects.equals(fracUp, s.fracUp) && Objects.equals(fundUp, s.fundUp)
				&& Objects.equals(fracDown, s.fracDown) && Objects.equals(fundDown, s.fundDown);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fracUp, fundUp, fracDown, fundDown);
	}
}
