package thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * The library's label.
 */
public class guiLabel extends JLabel {
	/** A label showing text. */
	public guiLabel(String text) {
		super(text);
	}

	/** A label showing an icon. */
	public guiLabel(Icon icon) {
		super(icon);
	}
}
