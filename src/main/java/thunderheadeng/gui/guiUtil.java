package thunderheadeng.gui;

import java.awt.image.RGBImageFilter;

import javax.swing.GrayFilter;

/**
 * Swing helpers shared by the maker's programs.
 */
public final class guiUtil {
	/** Greys out colours the way disabled components look. */
	public static final RGBImageFilter DISABLED_FILTER = new GrayFilter(true, 50);
}
