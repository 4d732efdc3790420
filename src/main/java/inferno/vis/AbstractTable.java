package inferno.vis;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A debug table of the simulator's view: a subclass sets the column names in
 * {@link #initModel(String)} and fills the rows in {@link #update(List)}. The table reads
 * {@code d_values} as it stands, so it may be replaced; the row named by the table's client
 * property {@code "HIGHLIGHTED_ROW"} (an Integer) is drawn highlighted.
 */
public abstract class AbstractTable {
	/** The column names. */
	protected String[] d_columnNames = new String[0];
	/** The cells, by row then column. */
	protected Object[][] d_values = new Object[0][0];
	/** The model over the two fields above. */
	protected final AbstractTableModel d_tableModel = new AbstractTableModel() {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return d_values.length;
		}

		@Override
		public int getColumnCount() {
			return d_columnNames.length;
		}

		@Override
		public String getColumnName(int col) {
			return d_columnNames[col];
		}

		@Override
		public Object getValueAt(int row, int col) {
			return d_values[row][col];
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			d_values[row][col] = value;
		}
	};
	/**
	 * The table shown. Cells are set in the model's own row and column order (the table is not sorted
	 * or rearranged), and its columns follow the names {@link #initModel} sets once the model changes.
	 */
	protected final JTable d_table = new JTable(d_tableModel) {
		private static final long serialVersionUID = 1L;

		@Override
		public void setValueAt(Object value, int row, int col) {
			d_tableModel.setValueAt(value, row, col);
		}

		@Override
		public void tableChanged(TableModelEvent e) {
			boolean columnsChanged = e != null && getColumnModel().getColumnCount() != d_tableModel.getColumnCount();
			super.tableChanged(columnsChanged ? new TableModelEvent(d_tableModel, TableModelEvent.HEADER_ROW) : e);
		}
	};

	/**
	 * Makes the table.
	 */
	protected AbstractTable() {
		d_table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
					boolean focus, int row, int col) {
				Component c = super.getTableCellRendererComponent(table, value, selected, focus, row, col);
				if (!selected)
					c.setBackground(Integer.valueOf(row).equals(table.getClientProperty("HIGHLIGHTED_ROW")) ?
							Color.YELLOW : table.getBackground());
				return c;
			}
		});
	}

	/**
	 * Sets the columns for showing objects of the class named.
	 */
	public abstract void initModel(String className) throws SecurityException, ClassNotFoundException;

	/**
	 * Shows data (the objects selected, the first one described), or clears the table if null.
	 */
	public abstract void update(List<Object> data);
}
