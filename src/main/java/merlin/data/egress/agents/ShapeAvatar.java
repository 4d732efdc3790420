/*
 * Plain shape-only avatar kept as one shared instance, with a translated fixed name and a preview
 * image bundled beside the class.
 */
package merlin.data.egress.agents;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.imageio.ImageIO;

import merlin.Intl;

public class ShapeAvatar implements IAvatar, Serializable {
	static final long serialVersionUID = 1;

	public static final ShapeAvatar INSTANCE = new ShapeAvatar();

	private ShapeAvatar() {
	}

	@Override
	public String getName() {
		return Intl.intl("<shape>");
	}

	/**
	 * Deserialization hands back INSTANCE, so only one instance exists and identity checks keep
	 * working.
	 */
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}

	@Override
	public void setName(String name) {
		// ignore
	}

	@Override
	public Image getPreviewImage() {
		// The image is read again on every call, and an IOException yields the shared empty
		// preview.
		try (InputStream is = new BufferedInputStream(getClass().getResourceAsStream("shape_preview.png"))) {
			return ImageIO.read(is);
		} catch (IOException e) {
			e.printStackTrace();
			return ResourceAvatar.EMPTY_PREVIEW_IMAGE; // just return the empty image.
		}
	}
}
