package thunderheadeng.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * A button group made from its buttons.
 */
public class guiButtonGroup extends ButtonGroup {
	/** Groups the buttons so that only one is selected. */
	public guiButtonGroup(AbstractButton[] buttons) {
		for (AbstractButton b : buttons)
			add(b);
	}
}
