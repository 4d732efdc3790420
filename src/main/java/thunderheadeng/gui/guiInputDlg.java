package thunderheadeng.gui;

import java.awt.Window;

import javax.swing.JOptionPane;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

/**
 * Modal prompts for one number; an entry out of range is refused and asked for again.
 */
public final class guiInputDlg {
	/**
	 * Asks for a number.
	 * @param owner parent window
	 * @param title dialog title
	 * @param msg message (may be HTML)
	 * @param range accepted values
	 * @param def initial value
	 * @return the number, or null if cancelled
	 */
	public static Double getDouble(Window owner, String title, String msg, DoubleVR range, double def) {
		String text = String.valueOf(def);
		while (true) {
			text = (String) JOptionPane.showInputDialog(owner, msg, title, JOptionPane.QUESTION_MESSAGE, null, null, text);
			if (text == null)
				return null;
			Double v = parse(text);
			if (v != null && range.isValid(v))
				return v;
			JOptionPane.showMessageDialog(owner, "Enter a number " + range.describe() + ".", title, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Asks for a quantity, entered in the range's unit.
	 * @param owner parent window
	 * @param title dialog title
	 * @param msg message
	 * @param range accepted values and the unit of entry
	 * @param def initial value
	 * @return the quantity, or null if cancelled
	 */
	public static UnitDouble getUnitDouble(Window owner, String title, String msg, UnitDoubleVR range, UnitDouble def) {
		String unit = " (" + range.getUnit() + ")";
		String label = msg.endsWith(":") ? msg.substring(0, msg.length() - 1) + unit + ":" : msg + unit;
		String text = String.valueOf(def.getValue(range.getUnit()));
		while (true) {
			text = (String) JOptionPane.showInputDialog(owner, label, title, JOptionPane.QUESTION_MESSAGE, null, null, text);
			if (text == null)
				return null;
			Double v = parse(text);
			if (v != null) {
				UnitDouble u = new UnitDouble(v, range.getUnit());
				if (range.isValid(u))
					return u;
			}
			JOptionPane.showMessageDialog(owner, "Enter a number " + range.describe() + ".", title, JOptionPane.ERROR_MESSAGE);
		}
	}

	private static Double parse(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
