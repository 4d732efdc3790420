package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A scrolling list of check boxes, one per item. Observers get an {@link EvtMessage} each time a row is
 * checked or unchecked, by the user or through {@link #setSelected}.
 */
public class CkBoxListPanel extends JPanel {
	/** What changed: {@link #type} is {@link #CHECKED} or {@link #UNCHECKED}. */
	public static class EvtMessage {
		/** A row was checked. */
		public static final int CHECKED = 0;
		/** A row was unchecked. */
		public static final int UNCHECKED = 1;
		/** CHECKED or UNCHECKED. */
		public final int type;
		/** The row. */
		public final int row;

		EvtMessage(int type, int row) {
			this.type = type;
			this.row = row;
		}
	}

	private static class Notifier extends Observable {
		void fire(EvtMessage msg) {
			setChanged();
			notifyObservers(msg);
		}
	}

	private final Notifier d_notifier = new Notifier();
	private final JPanel d_rows = new JPanel();
	private final List<JCheckBox> d_boxes = new ArrayList<>();

	/** An empty list. */
	public CkBoxListPanel() {
		super(new BorderLayout());
		d_rows.setLayout(new BoxLayout(d_rows, BoxLayout.Y_AXIS));
		d_rows.setBackground(Color.WHITE);
		JPanel top = new JPanel(new BorderLayout());
		top.setBackground(Color.WHITE);
		top.add(d_rows, BorderLayout.NORTH);
		add(new JScrollPane(top), BorderLayout.CENTER);
	}

	/** Adds an observer of check changes. */
	public void addObserver(Observer o) {
		d_notifier.addObserver(o);
	}

	/** Replaces the rows with unchecked ones labelled by the items; fires nothing. */
	public void setItems(Object[] items) {
		d_rows.removeAll();
		d_boxes.clear();
		for (Object item : items) {
			JCheckBox cb = new JCheckBox(String.valueOf(item));
			cb.setOpaque(false);
			final int row = d_boxes.size();
			cb.addActionListener(e -> d_notifier.fire(new EvtMessage(cb.isSelected() ? EvtMessage.CHECKED : EvtMessage.UNCHECKED, row)));
			d_boxes.add(cb);
			d_rows.add(cb);
		}
		d_rows.add(Box.createVerticalGlue());
		revalidate();
		repaint();
	}

	/** Whether a row is checked (false for a row that does not exist). */
	public boolean isSelected(int row) {
		return row >= 0 && row < d_boxes.size() && d_boxes.get(row).isSelected();
	}

	/** Checks or unchecks a row, telling observers if it changed. */
	public void setSelected(int row, boolean selected) {
		JCheckBox cb = d_boxes.get(row);
		if (cb.isSelected() != selected) {
			cb.setSelected(selected);
			d_notifier.fire(new EvtMessage(selected ? EvtMessage.CHECKED : EvtMessage.UNCHECKED, row));
		}
	}

	/** Checks or unchecks every row. */
	public void setSelectedAll(boolean selected) {
		for (int row = 0; row < d_boxes.size(); row++)
			setSelected(row, selected);
	}
}
