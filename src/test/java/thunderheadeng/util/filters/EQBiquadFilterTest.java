/*
 * Checks the low-pass filter built by EQBiquadFilter.lfp: a steady input passes at unit gain, and
 * an input alternating every sample is damped below 0.05.
 */
package thunderheadeng.util.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EQBiquadFilterTest {
	@Test
	public void lowPassKeepsSteadyInputAndDampsFastOnes() {
		// Built with 3.0 as its last argument, the filter returns 3.0 from the first sample of a
		// steady 3.0 input. The filters below are built with 0.0 and are given 400 samples.
		EQBiquadFilter primed = EQBiquadFilter.lfp(0.05, 2.0, 0.5, 3.0);
		for (int i = 0; i < 5; i++)
			assertEquals(3.0, primed.filter(3.0), 1e-9);

		EQBiquadFilter step = EQBiquadFilter.lfp(0.05, 2.0, 0.5, 0.0);
		double y = 0;
		for (int i = 0; i < 400; i++)
			y = step.filter(1.0);
		assertEquals("unit gain at DC", 1.0, y, 1e-3);

		EQBiquadFilter alt = EQBiquadFilter.lfp(0.05, 2.0, 0.5, 0.0);
		double peak = 0;
		for (int i = 0; i < 400; i++)
			peak = Math.max(peak, Math.abs(alt.filter(i % 2 == 0 ? 1 : -1)));
		assertTrue("Nyquist-rate input is damped: " + peak, peak < 0.05);
	}
}
