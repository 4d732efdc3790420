package merlin.data.camera;

import org.jscience.physics.units.SI;

import merlin.data.NamedObj;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;

/**
 * A key frame of a camera tour: a view, the time taken to reach it from the previous one,
 * and the time spent at it.
 */
public class CameraTourKeyFrame extends NamedObj {
	static final long serialVersionUID = 1L;

	/** The view. */
	public static final Prop<CameraRecord> CAMDATA = new Prop<>("CameraTourKeyFrame.CAMDATA", new CameraRecord());
	/** Time to reach this view from the previous one. */
	public static final Prop<UnitDouble> TREACH = new Prop<>("CameraTourKeyFrame.TREACH", new UnitDouble(5.0, SI.SECOND));
	/** Time spent at this view. */
	public static final Prop<UnitDouble> TWAIT = new Prop<>("CameraTourKeyFrame.TWAIT", new UnitDouble(0.0, SI.SECOND));

	private PropertySet d_props = new PropertySet();

	/** A key frame called name at the view state, reached in tReach and held for tWait. */
	public CameraTourKeyFrame(String name, CameraRecord state, UnitDouble tReach, UnitDouble tWait) {
		super(name);
		d_props.set(CAMDATA, state.clone());
		d_props.set(TREACH, tReach);
		d_props.set(TWAIT, tWait);
	}

	/** The value of prop. */
	public <T> T get(Prop<T> prop) {
		return d_props.get(prop);
	}

	@Override
	public CameraTourKeyFrame clone() {
		CameraTourKeyFrame c = (CameraTourKeyFrame)super.clone();
		c.d_props = d_props.clone();
		c.d_props.set(CAMDATA, get(CAMDATA).clone());
		return c;
	}
}
