package thunderheadeng.gui;

import javax.swing.Action;

/**
 * An action with an on/off state, shown as a check box or radio menu item.
 */
public interface SelectableAction extends Action {
}
