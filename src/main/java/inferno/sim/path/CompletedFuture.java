package inferno.sim.path;

import java.io.Serializable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** A future already holding its value. Serializable, so it can stand in memo tables that are saved. */
public class CompletedFuture<T> implements Future<T>, Serializable {
	private static final long serialVersionUID = 1L;

	private final T d_value;

	public CompletedFuture(T value) {
		d_value = value;
	}

	/** It is done already: false, nothing to cancel. */
	@Override
	public boolean cancel(boolean mayInterrupt) {
		return isCancelled();
	}

	@Override
	public boolean isCancelled() {
		return !isDone();
	}

	@Override
	public boolean isDone() {
		return true;
	}

	@Override
	public T get() {
		return d_value;
	}

	@Override
	public T get(long timeout, TimeUnit unit) {
		return d_value;
	}
}
