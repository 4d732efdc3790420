/*
 * Fills a table of the candidate local targets that the locally quickest steering weighed for one
 * occupant, with distances and time estimates for each candidate. update reads four debug objects
 * stored on the occupant through the KB's props. It rebuilds rows only when the target info, the
 * best target and the evaluations are all present. addRows sizes the value array and calls addRow
 * once per target-info entry; addRow writes the cells and marks the best row in a table client
 * property. d_rowIndex is shared between update and addRow: update resets it and each addRow
 * advances it.
 */
package inferno.vis;

import inferno.data2.IProps;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.steering.locallyquickest.ILocalTarget;
import inferno.sim.steering.locallyquickest.LocallyQuickest;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import thunderheadeng.util.Global;

public class LocallyQuickestTable extends AbstractTable {
	private KB d_kb;
	
	private String d_selectedAgentName;
	private JPanel d_panel = new JPanel(new BorderLayout()); 
	private JLabel d_label = new JLabel("Showing results for: ");
	/**
	 * Row that the next addRow call writes to; it is reset to 0 only when a target-info debug
	 * object is found.
	 */
	private int d_rowIndex;
	
	
	/**
	 * Stacks the bold label above the scrolled table in one panel; d_table comes from
	 * AbstractTable.
	 */
	public LocallyQuickestTable(KB kb) {
		d_kb = kb;

		d_label.setFont(d_label.getFont().deriveFont(Font.BOLD));
		d_panel.add(d_label, BorderLayout.NORTH);
		d_panel.add(new JScrollPane(d_table), BorderLayout.CENTER);
	}

	@Override
	public void initModel(String className) throws SecurityException, ClassNotFoundException {
		// Eight columns, and addRow writes its cells in exactly this order.
		d_columnNames = new String[] {"local target", "global target", "local dist", "global dist", "total dist", "local time", "global time", "total time"};
		// Until update supplies data, the values hold a single row of nulls.
		d_values = new Object[1][d_columnNames.length];
	}
	
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void update(List<Object> data) {
		if (data != null) {
			IProps props = d_kb.getProps();
			// Only the first list element is read, and it must be an Occupant or the cast throws.
			Occupant occ = (Occupant)data.get(0);
			
			// Each debug object is looked up by key on the occupant; when one is missing, its
			// local stays null.
			Serializable targetInfoDbg = props.getDbgObj(occ, "LOCQUICKEST_TARGETINFO");
			
			List<LocallyQuickest.TargetCostComparer> targetCosts = null;
			Map<ILocalTarget,LocallyQuickest.TargetInfo> locQuickData = null;
			Map<ILocalTarget,LocallyQuickest.TargetEval> targetEvals = null;
			ILocalTarget best = null;

			Serializable targetCostsDbg = props.getDbgObj(occ, "LOCQUICKEST_TARGETCOSTS");
			if (targetCostsDbg != null) 
				targetCosts = (List<LocallyQuickest.TargetCostComparer>)targetCostsDbg;
			
			if (targetInfoDbg != null) {
				locQuickData = (Map<ILocalTarget,LocallyQuickest.TargetInfo>)targetInfoDbg;
				d_rowIndex = 0;
			}
			
			Serializable targetEvalsDbg = props.getDbgObj(occ, "LOCQUICKEST_TARGETEVALS");
			
			if (targetEvalsDbg != null) 
				targetEvals = (Map<ILocalTarget,LocallyQuickest.TargetEval>)targetEvalsDbg;
			
			Serializable bestDbg = props.getDbgObj(occ, "LOCQUICKEST_BEST");

			if (bestDbg != null) 
				best = (ILocalTarget)bestDbg;

			// targetCosts may be null here, in which case every row falls back to the evaluation
			// columns; if any of the other three is missing, the old rows stay and are only
			// repainted.
			if (locQuickData != null && best != null && targetEvals != null) {
				addRows(occ, locQuickData, targetCosts, best, targetEvals);
				
				d_selectedAgentName = occ.name;
				updateLabel();
			}

			d_table.repaint();	
		}
		else {
			// With no data the table drops back to one empty row and the label shows no agent.
			d_values = new Object[1][d_columnNames.length];
			
			d_selectedAgentName = "";
			updateLabel();

			d_table.repaint();	
		}
	}


	

	private void addRows(
			Occupant occ,
			Map<ILocalTarget, LocallyQuickest.TargetInfo> locQuickData,
			List<LocallyQuickest.TargetCostComparer> targetCosts,
			ILocalTarget best, 
			Map<ILocalTarget, LocallyQuickest.TargetEval> targetEvals) {
		// clear out the best highlight
		d_table.putClientProperty("HIGHLIGHTED_ROW", -1);
		
	
		// One row per target-info entry, in the map's iteration order.
		d_values = new Object[locQuickData.size()][d_columnNames.length];
		for (Map.Entry<ILocalTarget, LocallyQuickest.TargetInfo> entry : locQuickData.entrySet()) {
			addRow(occ, entry.getKey(), entry.getValue(), findTcc(entry.getKey(), targetCosts), best, targetEvals.get(entry.getKey()));
		}
	}
	
	
	/**
	 * Linear search by equals in which the first match wins; returns null when the list is null or
	 * holds no match.
	 */
	private LocallyQuickest.TargetCostComparer findTcc(
			ILocalTarget key,
			List<LocallyQuickest.TargetCostComparer> targetCosts) {
		if (targetCosts == null)
			return null;
		
		for (LocallyQuickest.TargetCostComparer tcc : targetCosts) {
			if (tcc.target.equals(key))
				return tcc;
		}
		
		return null;
	}
	



	@SuppressWarnings("unchecked")
	private void addRow(
			Occupant occ, 
			ILocalTarget target, 
			LocallyQuickest.TargetInfo targetInfo, 
			LocallyQuickest.TargetCostComparer tcc,
			ILocalTarget best, 
			LocallyQuickest.TargetEval targetEval) {
		
		
		// highlight the best
		if (target.equals(best))
			d_table.putClientProperty("HIGHLIGHTED_ROW", d_rowIndex);
		
		
		int colIndex = 0;
		
		// colIndex moves one column after each cell, so the writes must follow the column-name
		// order.
		d_table.setValueAt(target, d_rowIndex, colIndex++);
		d_table.setValueAt(targetInfo.target, d_rowIndex, colIndex++);
		
		if (tcc != null) {
			// NONE gives the plain estimate and TRANSPORT_DOOR the one that includes the
			// transport-door addition; v1 and v2 appear in the cell as q and t.
			double locTimeEst = tcc.localTimeEst.getTotalTimeEst(LocallyQuickest.AdditionalTimeEstType.NONE);
			double locQ = tcc.localTimeEst.getLocalTimeEstimate(LocallyQuickest.AdditionalTimeEstType.NONE).v1;
			double locT = tcc.localTimeEst.getLocalTimeEstimate(LocallyQuickest.AdditionalTimeEstType.NONE).v2;

			double locTimeElevatorEst = tcc.localTimeEst.getTotalTimeEst(LocallyQuickest.AdditionalTimeEstType.TRANSPORT_DOOR);
			double locElQ = tcc.localTimeEst.getLocalTimeEstimate(LocallyQuickest.AdditionalTimeEstType.TRANSPORT_DOOR).v1;
			double locElT = tcc.localTimeEst.getLocalTimeEstimate(LocallyQuickest.AdditionalTimeEstType.TRANSPORT_DOOR).v2;

			d_table.setValueAt(Global.format(tcc.localDist), d_rowIndex, colIndex++);
			d_table.setValueAt(Global.format(targetInfo.tailInfo.dist), d_rowIndex, colIndex++);
			// Total distance is local plus tail distance, e.g. 4 + 6 gives 10.
			d_table.setValueAt(Global.format(tcc.localDist + targetInfo.tailInfo.dist), d_rowIndex, colIndex++);
			
			// show the elevator estimate only when it differs from the plain one
			if (locTimeEst != locTimeElevatorEst) {
				// The comparison is an exact double comparison, so the elevator part is appended
				// for any difference at all.
				d_table.setValueAt(Global.format(locTimeEst) + " (q: " + Global.format(locQ) + ", t: " + Global.format(locT) + ")" + " [elev: " + Global.format(locTimeElevatorEst) + " (q: " + Global.format(locElQ) + ", t: " + Global.format(locElT) + ")" + "]", d_rowIndex, colIndex++);			
			}
			else
				d_table.setValueAt(Global.format(locTimeEst) + " (q: " + Global.format(locQ) + ", t: " + Global.format(locT) + ")", d_rowIndex, colIndex++);			
			
			d_table.setValueAt(Global.format(targetInfo.getTailTime(d_kb.getElevatorModel(), occ)), d_rowIndex, colIndex++);
			// Total time adds the tail time to the plain local estimate, not the elevator one,
			// e.g. 12 + 30 gives 42.
			d_table.setValueAt(Global.format(locTimeEst + targetInfo.getTailTime(d_kb.getElevatorModel(), occ)), d_rowIndex, colIndex++);
		}
		else {
			// Without a cost comparer, the path-length estimate is written unformatted, and both
			// the local and total time cells show NA.
			d_table.setValueAt(targetEval.pathLenEst, d_rowIndex, colIndex++);
			d_table.setValueAt(Global.format(targetInfo.tailInfo.dist), d_rowIndex, colIndex++);
			d_table.setValueAt(targetEval.pathLenEst + targetInfo.tailInfo.dist, d_rowIndex, colIndex++);
			
			d_table.setValueAt("NA", d_rowIndex, colIndex++);
			d_table.setValueAt(Global.format(targetInfo.getTailTime(d_kb.getElevatorModel(), occ)), d_rowIndex, colIndex++);
			d_table.setValueAt("NA", d_rowIndex, colIndex++);
		}
		
		// Fired after every row, not once per rebuild.
		d_tableModel.fireTableDataChanged();

		d_rowIndex++;
	}	
	
	
	/**
	 * Repeats the prefix text that the label was created with.
	 */
	private void updateLabel() {
		d_label.setText("Showing results for: " + d_selectedAgentName);
	}
	
	
	public Component getPanel() {
		return d_panel;
	}
}
