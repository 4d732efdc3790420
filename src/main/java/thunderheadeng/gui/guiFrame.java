package thunderheadeng.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * The library's top-level window. Closing it from the title bar goes through {@link #close()}.
 */
public class guiFrame extends JFrame {
	/** A frame with a title. */
	public guiFrame(String title) {
		super(title);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
	}

	/** Closes the window; subclasses may refuse by returning false. Returns whether it closed. */
	public boolean close() {
		setVisible(false);
		dispose();
		return true;
	}
}
