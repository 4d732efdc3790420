package merlin.data.camera;

import java.util.function.Predicate;

import org.jscience.physics.units.SI;

import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;

/**
 * A camera tour: key frames the view passes through on a Catmull-Rom spline.
 */
public class CameraTour extends Composite<CameraTourKeyFrame> implements ICameraObj {
	static final long serialVersionUID = 1L;

	/** The Catmull-Rom parameterisation of the path. */
	public enum CRSType {
		/** Uniform. */
		UNIFORM(0.0),
		/** Centripetal. */
		CENTRIPETAL(0.5),
		/** Chordal. */
		CHORDAL(1.0);

		/** The spline's alpha. */
		public final double alpha;

		CRSType(double alpha) {
			this.alpha = alpha;
		}
	}

	/** Results time at which the tour starts. */
	public static final Prop<UnitDouble> TSTART = new Prop<>("CameraTour.TSTART", new UnitDouble(0.0, SI.SECOND));
	/** Whether the path closes from the last key frame back to the first. */
	public static final Prop<Boolean> LOOP = new Prop<>("CameraTour.LOOP", false);
	/** Whether the tour starts over when it ends. */
	public static final Prop<Boolean> REPEAT = new Prop<>("CameraTour.REPEAT", false);
	/** The spline's parameterisation. */
	public static final Prop<CRSType> CRSTYPE = new Prop<>("CameraTour.CRSTYPE", CRSType.CENTRIPETAL);

	private static final Predicate<ICompElement> FILTER = new TypeFilter<>(CameraTourKeyFrame.class);

	private PropertySet d_props = new PropertySet();

	/** An empty tour called name. */
	public CameraTour(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return FILTER;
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

	@Override
	public CameraTour clone() {
		CameraTour c = (CameraTour)super.clone();
		c.d_props = d_props.clone();
		return c;
	}
}
