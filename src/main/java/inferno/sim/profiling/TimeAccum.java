package inferno.sim.profiling;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accumulates the wall time spent in named sections of the simulator. Sections are opened with
 * {@link #begin} and closed with {@link #end}, and nest: a section's parent is the innermost one
 * open on the same thread when it was first begun. A section begun on one thread may be ended on
 * another. Thread-safe; the totals survive serialization.
 */
public class TimeAccum implements Serializable {
	private static final long serialVersionUID = 1L;

	private static class Section implements Serializable {
		private static final long serialVersionUID = 1L;
		final String parent;
		long nanos;
		long count;

		Section(String parent) {
			this.parent = parent;
		}
	}

	private static class Open {
		final String name;
		final long start = System.nanoTime();

		Open(String name) {
			this.name = name;
		}
	}

	private final Map<String, Section> d_sections = new LinkedHashMap<>();
	/** The sections open on each thread, innermost first. */
	private transient Map<Thread, Deque<Open>> d_open;

	private Deque<Open> openSections(Thread t) {
		if (d_open == null)
			d_open = new HashMap<>();
		return d_open.computeIfAbsent(t, k -> new ArrayDeque<>());
	}

	private static boolean has(Deque<Open> open, String name) {
		return open.stream().anyMatch(o -> o.name.equals(name));
	}

	/**
	 * Opens the section name on this thread. If it is open on this thread already (left open by
	 * an exception), it and the sections opened within it are dropped first.
	 */
	public synchronized void begin(String name) {
		Deque<Open> open = openSections(Thread.currentThread());
		if (has(open, name))
			while (!open.pop().name.equals(name));
		d_sections.computeIfAbsent(name, k -> new Section(open.isEmpty() ? null : open.peek().name));
		open.push(new Open(name));
	}

	/**
	 * Closes the section name and adds its time. If it is open on this thread, the sections
	 * opened within it are closed too; otherwise the section is taken from the thread that opened
	 * it. Does nothing if the section is not open.
	 */
	public synchronized void end(String name) {
		long now = System.nanoTime();
		Deque<Open> open = openSections(Thread.currentThread());
		if (has(open, name)) {
			Open o;
			do {
				o = open.pop();
				add(o, now);
			} while (!o.name.equals(name));
		} else {
			for (Deque<Open> other : d_open.values()) {
				Open o = other.stream().filter(x -> x.name.equals(name)).findFirst().orElse(null);
				if (o != null) {
					other.remove(o);
					add(o, now);
					break;
				}
			}
		}
		d_open.values().removeIf(Deque::isEmpty);
	}

	private void add(Open o, long now) {
		Section s = d_sections.get(o.name);
		s.nanos += now - o.start;
		s.count++;
	}

	/**
	 * @return the seconds spent in the closed runs of the section name (0 if it never ran)
	 */
	public synchronized double getTime(String name) {
		Section s = d_sections.get(name);
		return s == null ? 0 : s.nanos * 1e-9;
	}

	/**
	 * Prints the sections as indented trees with their seconds, share of the parent and number of
	 * runs: the tree of root first, then the other top-level sections (those begun on worker
	 * threads among them).
	 */
	public synchronized void printSummary(PrintStream strm, String root) {
		List<String> tops = new ArrayList<>();
		tops.add(root);
		d_sections.forEach((k, s) -> {
			if (s.parent == null && !k.equals(root))
				tops.add(k);
		});
		strm.printf("%-48s %12s %7s %10s%n", "Section", "Time (s)", "%", "Runs");
		for (String top : tops)
			if (d_sections.containsKey(top))
				print(strm, top, 0);
	}

	private void print(PrintStream strm, String name, int depth) {
		Section s = d_sections.get(name);
		Section p = s.parent == null ? null : d_sections.get(s.parent);
		double share = (p == null || p.nanos == 0) ? 100 : 100.0 * s.nanos / p.nanos;
		strm.printf("%-48s %12.3f %7.1f %10d%n", "  ".repeat(depth) + name, s.nanos * 1e-9, share, s.count);
		d_sections.forEach((k, c) -> {
			if (name.equals(c.parent))
				print(strm, k, depth + 1);
		});
	}
}
