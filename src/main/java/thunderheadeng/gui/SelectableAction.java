package thunderheadeng.gui;

import javax.swing.Action;

/**
 * An action with an on/off state, shown as a check box or radio menu item.
 */
public interface SelectableAction extends Action {
	/** Whether the action is on. */
	boolean isSelected();

	/** Turns the action on or off (buttons bound to it follow). */
	void setSelected(boolean selected);
}
