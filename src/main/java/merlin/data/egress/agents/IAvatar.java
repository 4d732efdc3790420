package merlin.data.egress.agents;

import java.awt.Image;
import java.io.Serializable;

/** A 3D model an occupant or vehicle can be drawn with. */
public interface IAvatar extends Serializable {
	/** The avatar's name. */
	String getName();

	/** Renames the avatar where that means anything. */
	void setName(String name);

	/** A small picture of the avatar. */
	Image getPreviewImage();
}
