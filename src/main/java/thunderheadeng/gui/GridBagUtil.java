package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

/**
 * Shorthand for adding components to a container laid out by a GridBagLayout.
 */
public final class GridBagUtil {
	/**
	 * Adds comp at cell (x, y) spanning w by h cells, with insets top, left, bottom, right,
	 * the GridBagConstraints fill, the weights and a centred anchor.
	 */
	public static void add(Container c, Component comp, int x, int y, int w, int h, int top, int left, int bottom,
			int right, int fill, double wx, double wy) {
		add(c, comp, x, y, w, h, top, left, bottom, right, fill, wx, wy, GridBagConstraints.CENTER);
	}

	/** As {@link #add(Container, Component, int, int, int, int, int, int, int, int, int, double, double)}, with an anchor. */
	public static void add(Container c, Component comp, int x, int y, int w, int h, int top, int left, int bottom,
			int right, int fill, double wx, double wy, int anchor) {
		c.add(comp, new GridBagConstraints(x, y, w, h, wx, wy, anchor, fill, new Insets(top, left, bottom, right), 0, 0));
	}

	/**
	 * Adds an empty component below and right of everything in c that takes all spare room,
	 * so the other components keep to the top left.
	 */
	public static void addGlue(Container c) {
		GridBagLayout layout = (GridBagLayout)c.getLayout();
		int maxX = 0;
		int maxY = 0;
		for (Component comp : c.getComponents()) {
			GridBagConstraints gbc = layout.getConstraints(comp);
			maxX = Math.max(maxX, gbc.gridx + gbc.gridwidth);
			maxY = Math.max(maxY, gbc.gridy + gbc.gridheight);
		}
		add(c, Box.createGlue(), maxX, maxY, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
	}
}
