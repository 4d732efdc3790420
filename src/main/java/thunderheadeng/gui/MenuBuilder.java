package thunderheadeng.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Collects menu entries and builds a menu from them: plain actions, check box actions, headers,
 * separators and groups of mutually exclusive (radio) actions.
 */
public class MenuBuilder {
	private final List<Component> d_items = new ArrayList<>();

	/** Adds an action: a check box item for a {@link SelectableAction}, a plain item otherwise. */
	public void add(Action a) {
		d_items.add(a instanceof SelectableAction ? new JCheckBoxMenuItem(a) : new JMenuItem(a));
	}

	/** Adds a disabled item used as a header (the label may be HTML). */
	public void add(String label) {
		JMenuItem item = new JMenuItem(label);
		item.setEnabled(false);
		d_items.add(item);
	}

	/** Adds a separator. */
	public void addSeparator() {
		d_items.add(new JPopupMenu.Separator());
	}

	/** Adds radio items of which only one can be on. */
	public void addMutuallyExclusive(SelectableAction[] actions) {
		ButtonGroup group = new ButtonGroup();
		for (SelectableAction a : actions) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
			group.add(item);
			d_items.add(item);
		}
	}

	/** Builds a menu holding the entries added so far. */
	public JMenu buildMenu(String name) {
		JMenu menu = new JMenu(name);
		for (Component c : d_items)
			menu.add(c);
		return menu;
	}
}
