package inferno.data2.ai;

import inferno.data2.ANode;

import java.io.Serializable;
import java.util.Collection;

/** The goal of leaving the model: through the given exit doors, or any exit when {@code nodes} is null. */
public class ExitGoal implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Collection<ANode> nodes;

	public ExitGoal(Collection<ANode> nodes) {
		this.nodes = nodes;
	}
}
