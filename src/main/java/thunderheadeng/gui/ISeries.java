package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Stroke;
import java.util.function.IntToDoubleFunction;
import java.util.stream.IntStream;

/**
 * A data series a {@link Graph} draws: points (x(i), y(i)) for the series' indexes i.
 */
public interface ISeries {
	/** The name shown in the legend. */
	String getName();

	/** The line and marker colour. */
	Color getColor();

	/** The line stroke. */
	Stroke getStroke();

	/** Drawing options: bits of {@link LWSeries#MARKERS}, {@link LWSeries#LINES}, {@link LWSeries#LEGEND}, {@link LWSeries#PICKABLE}. */
	int getOptions();

	/** The indexes of the points, in drawing order. */
	IntStream getIndexes();

	/** The x value of a point index. */
	IntToDoubleFunction getX();

	/** The y value of a point index. */
	IntToDoubleFunction getY();
}
