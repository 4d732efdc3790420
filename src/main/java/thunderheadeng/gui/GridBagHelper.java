package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Lays components out in rows on a {@link GridBagLayout}, left to right, one cell each.
 */
public class GridBagHelper {
	private final Container d_container;
	private int d_col = 0, d_row = 0;

	/** Gives the container a grid bag layout and starts at its first cell. */
	public GridBagHelper(Container c) {
		d_container = c;
		c.setLayout(new GridBagLayout());
	}

	/** Puts a component in the next cell of the row, stretched horizontally by its weight. */
	public void add(Component comp, double weightx) {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = d_col++;
		gc.gridy = d_row;
		gc.weightx = weightx;
		gc.fill = weightx > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(d_row == 0 ? 0 : 2, d_col == 1 ? 0 : 4, 0, 0);
		d_container.add(comp, gc);
	}

	/** Moves to the start of the next row. */
	public void nextRow() {
		d_row++;
		d_col = 0;
	}
}
