package merlin.actions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * An editor command. Its {@link UIHook}s put it in menus and toolbars; they run it, off the
 * Swing event thread, on the open model, and follow its enabled state.
 */
public abstract class AMerlinOp {
	private final List<UIHook> d_hooks = new CopyOnWriteArrayList<>();
	private volatile boolean d_enabled = true;

	/** Carries the command out on md. */
	public abstract void run(MerlinApp app, MerlinData md);

	/** Enables or disables the command and its menu items and buttons. */
	public void setEnabled(boolean enabled) {
		d_enabled = enabled;
		for (UIHook h : d_hooks)
			h.syncEnabled();
	}

	/** Whether the command can run. */
	public boolean isEnabled() {
		return d_enabled;
	}

	void addHook(UIHook hook) {
		d_hooks.add(hook);
	}
}
