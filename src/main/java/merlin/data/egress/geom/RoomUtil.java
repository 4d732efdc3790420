package merlin.data.egress.geom;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;

/**
 * Helpers for room geometry.
 */
public final class RoomUtil {
	private RoomUtil() {
	}

	/**
	 * Makes every face of a room model face up (turning over those whose normal points down) with
	 * its outer loop counter-clockwise about the normal and holes clockwise, as after a mirroring
	 * transform they may not be.
	 */
	public static void ensureProperFaceOrient(Model model) {
		for (Face face : model.getFaces()) {
			if (face.plane.z < 0)
				face.reverse();
			face.orientLoops();
		}
	}
}
