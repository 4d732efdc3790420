package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one line of a delimited text file into its cells.
 */
public final class CSVLineParser {
	/**
	 * Splits a line on any of the delimiter characters. A run of delimiters outside quotes counts as one
	 * separator (so padded cells and a trailing delimiter give no empty cells). A cell that starts with a
	 * quote character runs to the matching quote; inside it a doubled quote stands for one.
	 * @param line the line; null gives an empty list
	 * @param delims the delimiter characters
	 * @param quotes the quote characters
	 * @return the cells, unquoted
	 */
	public static List<String> parse(String line, String delims, String quotes) {
		List<String> cells = new ArrayList<>();
		if (line == null)
			return cells;
		int n = line.length();
		int i = 0;
		while (i < n) {
			char c = line.charAt(i);
			if (delims.indexOf(c) >= 0) {
				i++;
			} else if (quotes.indexOf(c) >= 0) {
				StringBuilder sb = new StringBuilder();
				i++;
				while (i < n) {
					char d = line.charAt(i++);
					if (d != c) {
						sb.append(d);
					} else if (i < n && line.charAt(i) == c) {
						sb.append(c);
						i++;
					} else {
						break;
					}
				}
				cells.add(sb.toString());
			} else {
				int start = i;
				while (i < n && delims.indexOf(line.charAt(i)) < 0)
					i++;
				cells.add(line.substring(start, i));
			}
		}
		return cells;
	}
}
