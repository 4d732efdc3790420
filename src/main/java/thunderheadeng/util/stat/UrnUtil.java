package thunderheadeng.util.stat;

import java.util.Map;

/**
 * Building urns.
 */
public final class UrnUtil {
	/** An urn drawing each key with probability proportional to its (non-negative) weight. */
	public static <T> IUrn<T> newUrn(Map<T, Double> weights) {
		return new Urn<>(weights);
	}
}
