/*
 * Checks how CSVLineParser.parse splits quoted and padded lines.
 */
package thunderheadeng.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class CSVLineParserTest {
	@Test
	public void quotedHeadersAndPaddedNumbers() {
		// A doubled quote inside a quoted field stands for one quote, and a comma inside quotes
		// does not split the field.
		assertEquals(Arrays.asList("time(s)", "Door \"A\", west", "B->C"),
				CSVLineParser.parse("\"time(s)\",\"Door \"\"A\"\", west\",\"B->C\"", ", ", "\""));
		// Spaces before values are dropped, and the trailing comma and space add no empty field.
		assertEquals(Arrays.asList("1.50", "3", "0"), CSVLineParser.parse("    1.50,  3,0, ", ", ", "\""));
		assertEquals(Arrays.asList(""), CSVLineParser.parse("\"\"", ", ", "\""));
		// Null gives an empty list, while an empty quoted field gives one empty string.
		assertEquals(Collections.emptyList(), CSVLineParser.parse(null, ", ", "\""));
	}
}
