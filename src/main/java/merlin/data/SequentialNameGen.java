package merlin.data;

import java.io.Serializable;

/** Names "prefix N" with N counting up from a start value. */
public class SequentialNameGen implements INameGenerator, Serializable {
	static final long serialVersionUID = 1L;

	private final String d_prefix;
	private int d_next;

	/** Names begin at {@code prefix start}. */
	public SequentialNameGen(String prefix, int start) {
		d_prefix = prefix;
		d_next = start;
	}

	@Override
	public synchronized String newName() {
		return d_prefix + " " + d_next++;
	}
}
