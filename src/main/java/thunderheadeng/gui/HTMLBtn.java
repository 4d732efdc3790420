package thunderheadeng.gui;

import java.awt.Dimension;

import javax.swing.JButton;

/**
 * A button whose text is an HTML fragment (already escaped), with an optional fixed preferred width.
 */
public class HTMLBtn extends JButton {
	private String d_html = "";
	private int d_prefWidth = -1;
	private boolean d_wrap = true;

	/** @param html the label as an HTML fragment */
	public HTMLBtn(String html) {
		setText(html);
	}

	/** Sets the label from an HTML fragment. */
	@Override
	public void setText(String html) {
		d_html = html == null ? "" : html;
		if (d_wrap && d_prefWidth > 0)
			super.setText("<html><div style='width:" + d_prefWidth + "px'>" + d_html + "</div></html>");
		else
			super.setText("<html><nobr>" + d_html + "</nobr></html>");
	}

	/** Fixes the preferred width in pixels (the height stays the look's). */
	public void setPreferredWidth(int width) {
		d_prefWidth = width;
		setText(d_html);
	}

	/** Whether the label wraps to the preferred width (otherwise it stays on one line). */
	public void setWrapEnabled(boolean wrap) {
		d_wrap = wrap;
		setText(d_html);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (d_prefWidth > 0)
			d.width = d_prefWidth;
		return d;
	}
}
