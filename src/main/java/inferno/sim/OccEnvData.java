package inferno.sim;

import inferno.data2.Occupant;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.vecmath.Point3d;

/**
 * What the occupants' surroundings hold where they stand (fire results such as temperature or
 * visibility), sampled once a step for each active occupant from the run's environment fields. A
 * model without fire results has no fields, and so no quantities.
 */
public class OccEnvData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** A quantity the environment gives: its name in the fire results, its unit, and its field. */
	public static class QInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The quantity's name in the fire results, and its unit. */
		public final String fdsName, unit;
		private final IField d_field;

		/** The quantity fdsName in unit, with values from field. */
		public QInfo(String fdsName, String unit, IField field) {
			this.fdsName = fdsName;
			this.unit = unit;
			d_field = field;
		}
	}

	/** A quantity's value at a place and time. */
	public interface IField extends Serializable {
		/** The value at p at time t. */
		double valueAt(Point3d p, double t);
	}

	private final Map<String, QInfo> d_quantities = new LinkedHashMap<>();
	private final Map<Integer, Map<QInfo, Double>> d_values = new HashMap<>();

	/** The environment with the quantities qs. */
	public OccEnvData(QInfo... qs) {
		for (QInfo q : qs)
			d_quantities.put(q.fdsName, q);
	}

	/** The quantities, by name. */
	public Map<String, QInfo> getSupportedQuantities() {
		return Collections.unmodifiableMap(d_quantities);
	}

	/** The values last sampled where occ stood (none before its first sample). */
	public synchronized Map<QInfo, Double> getValues(Occupant occ) {
		return d_values.getOrDefault(occ.id, Map.of());
	}

	/** Samples every quantity where each active occupant stands at time t. */
	public synchronized void update(KB kb, double t) {
		if (d_quantities.isEmpty())
			return;
		for (OccAgent a : kb.getActiveAgents()) {
			Map<QInfo, Double> vals = d_values.computeIfAbsent(a.getOcc().id, k -> new HashMap<>());
			for (QInfo q : d_quantities.values())
				vals.put(q, q.d_field.valueAt(a.getPos(), t));
		}
	}
}
