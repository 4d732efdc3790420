package thunderheadeng.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * The library's panel.
 */
public class guiPanel extends JPanel {
	/** A panel with the given layout. */
	public guiPanel(LayoutManager layout) {
		super(layout);
	}
}
