package thunderheadeng.util.mtproc;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The worker threads the multithreaded processors run on. Threads are made on demand (daemon
 * threads, reused while busy work comes in); the pool itself may be serialized, its threads are not.
 */
public class ThreadPool implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient ExecutorService d_exec;

	synchronized void execute(Runnable task) {
		if (d_exec == null) {
			d_exec = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "MTProcessor worker");
				t.setDaemon(true);
				return t;
			});
		}
		d_exec.execute(task);
	}

	/**
	 * Stops the pool's threads once their current work is done; a later use makes new ones.
	 */
	public synchronized void stopAndClearThreads() {
		if (d_exec != null)
			d_exec.shutdown();
		d_exec = null;
	}
}
