package thunderheadeng.util.mtproc;

import java.util.Collections;
import java.util.List;

/**
 * An {@link MTProcessor} that keeps the list it works on, so that several procedures can be run
 * over the same values in turn.
 */
public class MTListProcessor<T> extends MTProcessor {
	private List<T> d_list = Collections.emptyList();

	/**
	 * @see MTProcessor#MTProcessor(int, Schedule, ThreadPool)
	 */
	public MTListProcessor(int nThreads, Schedule schedule, ThreadPool pool) {
		super(nThreads, schedule, pool);
	}

	/**
	 * Sets the values later calls of {@link #process(IProc)} work on (the list is read, not copied).
	 */
	public void setList(List<T> list) {
		d_list = list;
	}

	/**
	 * Processes every value of the list last set.
	 */
	public void process(IProc<T> proc) {
		process(d_list, proc);
	}
}
