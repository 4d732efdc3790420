package thunderheadeng.gui;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.stream.IntStream;

import org.junit.Test;

public class GraphTest {
	/** Auto range fits the data around a gap (a NaN point): the last point lies at the plot's top right corner. */
	@Test
	public void autoRangeSkipsGaps() {
		double[] ys = { 0, Double.NaN, 10 };
		// x = 2i puts the points at x 0, 2 and 4. The NaN at i = 1 is a gap.
		LWSeries s = new LWSeries(() -> IntStream.range(0, 3), () -> i -> 2 * i, () -> i -> ys[i], "s", Color.BLACK,
				LWSeries.PICKABLE, 0, 1);
		s.open();
		Graph g = new Graph();
		g.setSize(600, 400);
		g.addSeries(s);
		Graph.PickPointVal p = new Graph.PickPointVal();
		// The last point is expected 16 px left of the right edge and 34 px below the top.
		assertTrue(g.pickPoint(600 - 16, 34, 2, p) && p.i == 2);
	}
}
