package merlin.data.image;

import javax.vecmath.Matrix4d;

import merlin.data.NamedObj;

import thunderheadeng.image.IImage;

/**
 * A background image (a floor plan): its pixels, the transform that places its unit square
 * in the world, and its opacity.
 */
public class BGImage extends NamedObj {
	static final long serialVersionUID = 1L;

	private Matrix4d d_lwXform;
	private float d_opacity;
	private IImage d_image;

	/** An image called name, placed by lwXform, drawn with opacity (0 to 1). */
	public BGImage(String name, IImage image, Matrix4d lwXform, float opacity) {
		super(name);
		d_image = image;
		d_lwXform = new Matrix4d(lwXform);
		d_opacity = opacity;
	}

	/** The transform from the image's unit square to the world. */
	public Matrix4d getLWXform() {
		return new Matrix4d(d_lwXform);
	}

	/** Opacity, 0 to 1. */
	public float getOpacity() {
		return d_opacity;
	}

	/** The pixels. */
	public IImage getImage() {
		return d_image;
	}

	@Override
	public BGImage clone() {
		BGImage c = (BGImage)super.clone();
		c.d_lwXform = new Matrix4d(d_lwXform);
		return c;
	}
}
