package inferno.sim;

import inferno.data2.Occupant;

import java.io.Serializable;

/**
 * An operation run on the engine's thread between steps (see {@link Engine#pushOp(EngineOp)}).
 * Ops are saved with the engine in snapshots.
 */
public abstract class EngineOp implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Does the operation on engine e. */
	public abstract void run(Engine e);

	/**
	 * Prints each occupant's parameters as a tab-separated table to the run's message stream.
	 */
	public static class DumpAgentsTsv extends EngineOp {
		private static final long serialVersionUID = 1L;

		@Override
		public void run(Engine e) {
			TsvOutput tsv = new TsvOutput();
			tsv.addRow("id", "name", "max_speed", "radius", "height", "priority", "comfort_dist", "persist_time",
					"reaction_time", "x", "y", "z");
			for (OccAgent a : e.getKB().getAllAgentsEver()) {
				Occupant o = a.getOcc();
				tsv.addRow(Integer.toString(o.id), o.name, fmt(o.maxVel), fmt(a.getOccupantRadius()),
						fmt(a.getHeight()), fmt(o.priority), fmt(o.comfortDist), fmt(o.persistTime),
						fmt(o.reacTime), fmt(o.loc.x), fmt(o.loc.y), fmt(o.loc.z));
			}
			e.getParam().out.print(tsv);
		}

		private static String fmt(double v) {
			return String.format("%.3f", v);
		}
	}
}
