package merlin.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A {@link FlowLayout} whose preferred size wraps the components to the width of the container (or of the
 * scroll pane viewing it), so the rows stack instead of running off to the right.
 */
public class WrapLayout extends FlowLayout {
	/**
	 * @param align FlowLayout alignment
	 * @param hgap horizontal gap
	 * @param vgap vertical gap
	 */
	public WrapLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		Dimension d = layoutSize(target, false);
		d.width -= getHgap() + 1;
		return d;
	}

	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			Container sized = target;
			while (sized.getSize().width == 0 && sized.getParent() != null)
				sized = sized.getParent();
			int targetWidth = sized.getSize().width;
			if (targetWidth == 0)
				targetWidth = Integer.MAX_VALUE;
			Insets in = target.getInsets();
			int maxWidth = targetWidth - (in.left + in.right + getHgap() * 2);
			Dimension dim = new Dimension(0, 0);
			int rowWidth = 0, rowHeight = 0;
			for (Component m : target.getComponents()) {
				if (!m.isVisible())
					continue;
				Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
				if (rowWidth + d.width > maxWidth && rowWidth > 0) {
					addRow(dim, rowWidth, rowHeight);
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth != 0)
					rowWidth += getHgap();
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			addRow(dim, rowWidth, rowHeight);
			dim.width += in.left + in.right + getHgap() * 2;
			dim.height += in.top + in.bottom + getVgap() * 2;
			// inside a scroll pane, leave room for the vertical scroll bar
			if (SwingUtilities.getAncestorOfClass(JScrollPane.class, target) != null && target.isValid())
				dim.width -= getHgap() + 1;
			return dim;
		}
	}

	private void addRow(Dimension dim, int rowWidth, int rowHeight) {
		dim.width = Math.max(dim.width, rowWidth);
		if (dim.height > 0)
			dim.height += getVgap();
		dim.height += rowHeight;
	}
}
