package inferno.sim;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of text cells printed as tab-separated lines, each cell but the last of a line padded
 * to the width of its column so the columns line up.
 */
public class TsvOutput {
	private final List<String[]> d_rows = new ArrayList<>();

	/**
	 * Adds a row of cells (null prints as an empty cell).
	 */
	public void addRow(String... cells) {
		d_rows.add(cells.clone());
	}

	/**
	 * @return the rows, one a line, each line ended by a line separator
	 */
	@Override
	public String toString() {
		List<Integer> widths = new ArrayList<>();
		for (String[] row : d_rows)
			for (int i = 0; i < row.length; i++) {
				int w = row[i] == null ? 0 : row[i].length();
				if (i == widths.size())
					widths.add(w);
				else if (w > widths.get(i))
					widths.set(i, w);
			}
		StringBuilder sb = new StringBuilder();
		for (String[] row : d_rows) {
			for (int i = 0; i < row.length; i++) {
				String cell = row[i] == null ? "" : row[i];
				sb.append(cell);
				if (i < row.length - 1)
					sb.append(" ".repeat(widths.get(i) - cell.length())).append('\t');
			}
			sb.append(System.lineSeparator());
		}
		return sb.toString();
	}
}
