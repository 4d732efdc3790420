package thunderheadeng.image;

/**
 * A raster image as 32-bit ARGB pixels.
 */
public interface IImage {
	/** Width in pixels. */
	int getWidth();

	/** Height in pixels. */
	int getHeight();

	/** The pixels, row by row from the top, as ARGB values. */
	int[] getARGB();
}
