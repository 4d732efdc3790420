package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import thunderheadeng.util.TaskProgress;

/**
 * Shows a {@link TaskProgress} in a small window while a task runs on another thread. The window appears
 * only if the task lasts longer than a moment; Cancel cancels the task.
 */
public class guiProgressMonitor {
	private static final int POLL_MS = 100, DELAY_MS = 400;

	private final Window d_owner;
	private final String d_title;
	private final boolean d_cancellable;
	private final TaskProgress d_progress;
	private Timer d_timer;
	private JDialog d_dialog;
	private JLabel d_label;
	private JProgressBar d_bar;
	private long d_start;
	private volatile boolean d_ended;

	/**
	 * @param owner parent window
	 * @param title window title
	 * @param cancellable whether a Cancel button is offered
	 * @param progress the task's progress
	 */
	public guiProgressMonitor(Window owner, String title, boolean cancellable, TaskProgress progress) {
		d_owner = owner;
		d_title = title;
		d_cancellable = cancellable;
		d_progress = progress;
	}

	/** Starts watching the task. */
	public void begin() {
		d_start = System.currentTimeMillis();
		d_timer = new Timer(POLL_MS, e -> poll());
		d_timer.start();
	}

	/** Stops watching and closes the window; further calls do nothing. */
	public void end() {
		if (d_ended)
			return;
		d_ended = true;
		EventQueue.invokeLater(() -> {
			if (d_timer != null)
				d_timer.stop();
			if (d_dialog != null)
				d_dialog.dispose();
		});
	}

	private void poll() {
		if (d_ended)
			return;
		if (d_dialog == null) {
			if (System.currentTimeMillis() - d_start < DELAY_MS)
				return;
			d_dialog = new JDialog(d_owner, d_title);
			d_label = new JLabel(" ");
			d_bar = new JProgressBar();
			JPanel p = new JPanel(new BorderLayout(6, 6));
			p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			p.add(d_label, BorderLayout.NORTH);
			p.add(d_bar, BorderLayout.CENTER);
			if (d_cancellable) {
				JButton cancel = new JButton("Cancel");
				cancel.addActionListener(e -> {
					d_progress.cancel();
					cancel.setEnabled(false);
				});
				p.add(cancel, BorderLayout.EAST);
			}
			d_dialog.setContentPane(p);
			d_dialog.setSize(380, 110);
			d_dialog.setLocationRelativeTo(d_owner);
			d_dialog.setVisible(true);
		}
		d_label.setText(d_progress.getMessage());
		int max = d_progress.getMax();
		d_bar.setIndeterminate(max <= 0);
		if (max > 0) {
			d_bar.setMaximum(max);
			d_bar.setValue(d_progress.getProgress());
		}
	}
}
