package thunderheadeng.util;

import java.util.concurrent.CancellationException;

/**
 * Progress of a long task, written by the worker and read (and cancelled) by a monitor on another thread.
 */
public class TaskProgress {
	private volatile String d_message = "";
	private volatile int d_max = 0;
	private volatile int d_progress = 0;
	private volatile boolean d_cancelled = false;

	/** Sets the text describing the current step. */
	public void setMessage(String msg) {
		d_message = msg;
	}

	/** The text describing the current step. */
	public String getMessage() {
		return d_message;
	}

	/** Sets the number of units of work in the current step (0 when unknown). */
	public void setMax(int max) {
		d_max = max;
	}

	/** The number of units of work in the current step. */
	public int getMax() {
		return d_max;
	}

	/** Sets the number of units done. */
	public void setProgress(int progress) {
		d_progress = progress;
	}

	/** The number of units done. */
	public int getProgress() {
		return d_progress;
	}

	/** Asks the task to stop; its next {@link #check()} throws. */
	public void cancel() {
		d_cancelled = true;
	}

	/**
	 * Called by the worker between units of work.
	 * @throws CancellationException once the task was cancelled
	 */
	public void check() {
		if (d_cancelled)
			throw new CancellationException();
	}
}
