package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * The state of a 3D view's camera: eye location, the point looked at, the up direction, zoom,
 * clip distances and the projection's own record ({@link PerspectiveCamera.FrustumRecord} or other).
 */
public class CameraRecord implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** Eye location. */
	public Tuple3d loc = new Point3d();
	/** Point looked at. */
	public Tuple3d ref = new Point3d(0, 0, -1);
	/** Up direction. */
	public Tuple3d up = new Vector3d(0, 1, 0);
	/** Zoom factor. */
	public double zoom = 1.0;
	/** The view point zoomed about. */
	public Tuple2d zoomLoc = new Point2d();
	/** Near clip distance. */
	public double near = 0.1;
	/** Far clip distance. */
	public double far = 1000.0;
	/** The projection's own state. */
	public Object frustum;

	@Override
	public CameraRecord clone() {
		try {
			CameraRecord c = (CameraRecord)super.clone();
			c.loc = (Tuple3d)loc.clone();
			c.ref = (Tuple3d)ref.clone();
			c.up = (Tuple3d)up.clone();
			c.zoomLoc = (Tuple2d)zoomLoc.clone();
			return c;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
