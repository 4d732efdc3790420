/*
 * Checks the random curves and urns by drawing N = 20000 values from a seeded Random, so runs
 * repeat exactly. Curve draws must lie within the curve's bounds and average near the given mean.
 * Urn draws must follow the weights and never give a zero-weight item, and an empty urn gives
 * null.
 */
package thunderheadeng.util.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.jscience.physics.units.SI;
import org.junit.Test;

import thunderheadeng.units.UnitDouble;

public class CurveSamplingTest {
	private static final int N = 20000;

	private static UnitDouble s(double v) {
		return new UnitDouble(v, SI.SECOND);
	}

	/** Mean of N draws, each checked to lie in [lo, hi]. */
	private static double mean(ICurve c, double lo, double hi) {
		Random r = new Random(7);
		double sum = 0;
		for (int i = 0; i < N; i++) {
			double v = c.getValue(r).get(SI.SECOND);
			assertTrue(v + " outside", v >= lo && v <= hi);
			sum += v;
		}
		return sum / N;
	}

	@Test
	public void curvesDrawWithinBoundsAroundTheirMean() {
		assertEquals(2, mean(new UniformCurve(s(1), s(3)), 1, 3), 0.02);
		assertEquals(2, mean(new StdNormCurve(s(0), s(10), s(2), s(0.5)), 0, 10), 0.02);
		// log-normal given by the mean and deviation of the value itself
		assertEquals(2, mean(new LogNormCurve(s(0), s(100), s(2), s(1)), 0, 100), 0.03);
		// truncation: nothing beyond the bounds, and a degenerate curve gives its mean
		mean(new StdNormCurve(s(1.5), s(2.5), s(2), s(3)), 1.5, 2.5);
		// With bounds, mean and deviation all zero, each draw must be exactly 0.
		assertEquals(0, mean(new LogNormCurve(s(0), s(0), s(0), s(0)), 0, 0), 0);
	}

	@Test
	public void urnDrawsByWeight() {
		Map<String, Double> w = new LinkedHashMap<>();
		w.put("a", 3.0);
		w.put("b", 1.0);
		w.put("c", 0.0);
		IUrn<String> urn = UrnUtil.newUrn(w);
		Random r = new Random(3);
		int a = 0;
		for (int i = 0; i < N; i++) {
			String v = urn.getValue(r);
			assertTrue(v.equals("a") || v.equals("b"));
			a += v.equals("a") ? 1 : 0;
		}
		// Weights 3, 1 and 0 make a's expected share 3 / (3 + 1 + 0) = 0.75.
		assertEquals(0.75, a / (double) N, 0.01);
		// A plain Urn holding the same item twice can only give that item.
		assertEquals("x", new Urn<>(Arrays.asList("x", "x")).getValue(r));
		assertNull(new Urn<>(new String[0]).getValue(r));
	}
}
