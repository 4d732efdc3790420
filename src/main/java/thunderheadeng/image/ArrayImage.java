package thunderheadeng.image;

import java.io.Serializable;

/**
 * An image held as an array of ARGB pixels, so it can be saved with a model.
 */
public class ArrayImage implements IImage, Serializable {
	private static final long serialVersionUID = 1L;

	private final int d_width;
	private final int d_height;
	private final int[] d_argb;

	/** An image of width by height pixels, given row by row from the top. */
	public ArrayImage(int width, int height, int[] argb) {
		if (argb.length != width * height)
			throw new IllegalArgumentException("pixel count " + argb.length + " is not " + width + "x" + height);
		d_width = width;
		d_height = height;
		d_argb = argb.clone();
	}

	@Override
	public int getWidth() {
		return d_width;
	}

	@Override
	public int getHeight() {
		return d_height;
	}

	@Override
	public int[] getARGB() {
		return d_argb.clone();
	}
}
