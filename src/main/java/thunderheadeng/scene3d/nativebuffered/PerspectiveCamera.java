package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

/**
 * The perspective projection of a 3D view.
 */
public final class PerspectiveCamera {
	/** A perspective projection's state in a {@link CameraRecord}. */
	public static class FrustumRecord implements Serializable {
		private static final long serialVersionUID = 1L;

		/** Field of view in radians. */
		public final double fov;

		/** A projection with the field of view fov (radians). */
		public FrustumRecord(double fov) {
			this.fov = fov;
		}
	}
}
