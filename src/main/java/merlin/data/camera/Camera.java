package merlin.data.camera;

import merlin.data.NamedObj;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;

/**
 * A saved 3D view: where the camera stands and looks. Security cameras are views used for
 * monitoring rather than presentation.
 */
public class Camera extends NamedObj implements ICameraObj {
	static final long serialVersionUID = 1L;

	/** Whether this is a security camera. */
	public static final Prop<Boolean> PROP_SECURITY = new Prop<>("Camera.SECURITY", false);
	/** The view. */
	public static final Prop<CameraRecord> PROP_STATE = new Prop<>("Camera.STATE", new CameraRecord());

	private PropertySet d_props = new PropertySet();

	/** A camera called name showing state. */
	public Camera(String name, CameraRecord state) {
		super(name);
		set(PROP_STATE, state.clone());
	}

	/** The value of prop. */
	public <T> T get(Prop<T> prop) {
		return d_props.get(prop);
	}

	/** Sets prop to value. */
	public <T> void set(Prop<T> prop, T value) {
		d_props.set(prop, value);
		changedEvt(prop);
	}

	/** A copy of the view. */
	public CameraRecord getCameraState() {
		return get(PROP_STATE).clone();
	}

	@Override
	public Camera clone() {
		Camera c = (Camera)super.clone();
		c.d_props = d_props.clone();
		c.d_props.set(PROP_STATE, get(PROP_STATE).clone());
		return c;
	}
}
