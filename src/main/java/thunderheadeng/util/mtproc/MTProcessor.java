package thunderheadeng.util.mtproc;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Applies a procedure to every value of a collection, split over several threads: the calling
 * thread and up to nThreads-1 workers of a {@link ThreadPool}. A call returns when every value
 * has been processed; the first exception thrown by the procedure is then rethrown.
 */
public class MTProcessor {
	/** How values are handed to the threads. */
	public enum Schedule {
		/** One value at a time, to whichever thread is free next. */
		DYNAMIC
	}

	/** The work done on one value. */
	public interface IProc<T> {
		/**
		 * @param val the value
		 * @param threadNum the number of the thread doing it, 0 (the caller) to nThreads-1
		 * @param ix the index of the value in the collection
		 */
		void process(T val, int threadNum, int ix);
	}

	private final int d_nThreads;
	private final ThreadPool d_pool;

	/**
	 * @param nThreads the number of threads to use, the caller's included
	 * @param schedule how values are handed out
	 * @param pool where the extra threads come from
	 */
	public MTProcessor(int nThreads, Schedule schedule, ThreadPool pool) {
		d_nThreads = Math.max(1, nThreads);
		d_pool = pool;
	}

	/**
	 * Processes every value of vals with proc, and returns when all are done.
	 */
	public <T> void process(Collection<T> vals, IProc<T> proc) {
		@SuppressWarnings("unchecked")
		final T[] arr = (T[]) vals.toArray();
		final int nWorkers = Math.min(d_nThreads, arr.length) - 1;
		if (nWorkers <= 0) {
			for (int i = 0; i < arr.length; i++)
				proc.process(arr[i], 0, i);
			return;
		}
		final AtomicInteger next = new AtomicInteger();
		final AtomicReference<Throwable> error = new AtomicReference<>();
		final int[] active = {0};
		for (int w = 1; w <= nWorkers; w++) {
			final int threadNum = w;
			d_pool.execute(() -> {
				synchronized (active) {
					active[0]++;
				}
				try {
					work(arr, proc, threadNum, next, error);
				} finally {
					synchronized (active) {
						active[0]--;
						active.notifyAll();
					}
				}
			});
		}
		work(arr, proc, 0, next, error);
		// Workers that start after this point find no value left, so only wait for those running.
		boolean interrupted = false;
		synchronized (active) {
			while (active[0] > 0) {
				try {
					active.wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
		Throwable t = error.get();
		if (t instanceof RuntimeException)
			throw (RuntimeException) t;
		if (t instanceof Error)
			throw (Error) t;
	}

	private static <T> void work(T[] arr, IProc<T> proc, int threadNum, AtomicInteger next,
			AtomicReference<Throwable> error) {
		for (int i = next.getAndIncrement(); i < arr.length; i = next.getAndIncrement()) {
			try {
				proc.process(arr[i], threadNum, i);
			} catch (Throwable t) {
				error.compareAndSet(null, t);
				next.set(arr.length);
			}
		}
	}
}
