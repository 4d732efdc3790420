/*
 * Checks the unit conversions the project's formulas rely on, and that converting a length to a
 * speed is refused with IllegalArgumentException.
 */
package org.jscience.physics.units;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitConversionTest {
	@Test
	public void conversionsTheFormulasRestOn() {
		assertEquals(0.3048, NonSI.FOOT.getConverterTo(SI.METER).convert(1), 1e-12);
		// Squaring a unit squares its factor: 0.3048 × 0.3048 = 0.09290304 square metres per
		// square foot.
		assertEquals(0.09290304, NonSI.FOOT.pow(2).getConverterTo(SI.METER.pow(2)).convert(1), 1e-12);
		assertEquals(0.35, NonSI.PERCENT.getConverterTo(Unit.ONE).convert(35), 1e-12);
		assertEquals(0.15, SI.CENTI(SI.METER).getConverterTo(SI.METER).convert(15), 1e-12);
		assertEquals(0.3048, NonSI.FOOT.divide(SI.SECOND).getConverterTo(SI.METER.divide(SI.SECOND)).convert(1), 1e-12);
	}

	@Test(expected = IllegalArgumentException.class)
	public void incompatibleUnitsAreRefused() {
		SI.METER.getConverterTo(SI.METER.divide(SI.SECOND));
	}
}
