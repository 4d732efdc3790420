package merlin.data.egress.agents;

import java.util.Arrays;
import java.util.stream.Collectors;

import merlin.data.AMerlinObj;
import merlin.data.ICompElement;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * The editor's occupant profile: the values the simulator builds its {@code inferno.sim.OccProfileSim}
 * from. A profile in {@code md.profiles} is shared; a profile with a parent overrides some of the
 * parent's values and reads the others from it.
 */
public class OccProfile extends AMerlinObj implements ICompElement {
	static final long serialVersionUID = 1L;

	/** The profile's name. */
	public static final Prop<String> PROP_NAME = new Prop<>("OccProfile.NAME", "");
	/** Shoulder width: the diameter of the occupant's cylinder body. */
	public static final Prop<ICurve> PROP_SHOULDER_WIDTH = new Prop<>("OccProfile.SHOULDER_WIDTH",
		new ConstantCurve(new UnitDouble(0.4558, SI.METER)));
	/** Body height. */
	public static final Prop<ICurve> PROP_HEIGHT = new Prop<>("OccProfile.HEIGHT",
		new ConstantCurve(new UnitDouble(1.8288, SI.METER)));
	/** Maximum walking speed on level ground. */
	public static final Prop<IDistributedVal<UnitDouble>> PROP_MAXVEL = new Prop<>("OccProfile.MAXVEL",
		new ConstantCurve(new UnitDouble(1.19, SI.METER.divide(SI.SECOND))));

	/** The vehicle (wheelchair, bed) occupants of the profile move with; none: a cylinder body. */
	public static final Prop<VehicleShape> PROP_VEHICLE_SHAPE = new Prop<>("OccProfile.VEHICLE_SHAPE", VehicleShape.NONE);
	/** How long an occupant is willing to wait for an elevator. */
	public static final Prop<ICurve> PROP_ELEVATOR_WAIT_TIME = new Prop<>("OccProfile.ELEVATOR_WAIT_TIME",
		new ConstantCurve(new UnitDouble(0, SI.SECOND)));

	/** The 3D models occupants of the profile are drawn with, one drawn per occupant (null: hidden). */
	public static final Prop<IUrn<IAvatar>> PROP_AVATARS = new Prop<>("OccProfile.AVATARS", new Urn<>(Arrays.stream(
		"BMan0001 BMan0002 BMan0003 BMan0012 BWom0001 BWom0002 BWom0011 CMan0001 CMan0002 CMan0003 CMan0012 CWom0001 CWom0018 CWom0019".split(" "))
		.map(n -> (IAvatar) new ResourceAvatar(String.format("md5/%1$s/%1$s.bea", n))).collect(Collectors.toList())));

	private PropertySet d_props = new PropertySet();
	private OccProfile d_parent;

	/** A shared profile called {@code name}, with the default values. */
	public OccProfile(String name) {
		d_props.set(PROP_NAME, name);
	}

	/** A profile overriding values of the shared profile {@code parent}. */
	public OccProfile(OccProfile parent) {
		d_parent = parent.getProfParent();
		d_props.set(PROP_NAME, d_parent.getName());
	}

	/** The shared profile this one derives from, or this one if it is shared. */
	public OccProfile getProfParent() {
		return d_parent != null ? d_parent : this;
	}

	/** The value of {@code prop}: set here, else the parent's, else the default. */
	public <T> T get(Prop<T> prop) {
		if (d_props.isSet(prop) || d_parent == null) {
			return d_props.get(prop);
		}
		return d_parent.get(prop);
	}

	/** Sets a value of this profile. */
	public <T> void set(Prop<T> prop, T value) {
		d_props.set(prop, value);
		changedEvt(prop);
	}

	@Override
	public String getName() {
		return get(PROP_NAME);
	}

	@Override
	public void setName(String name) {
		set(PROP_NAME, name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		if (property instanceof Prop) {
			set((Prop<T>) property, value);
		}
		else {
			super.setProperty(property, value);
		}
	}

	@Override
	public Object getProperty(Object property) {
		return property instanceof Prop ? get((Prop<?>) property) : super.getProperty(property);
	}

	@Override
	public OccProfile clone() {
		OccProfile c = (OccProfile) super.clone();
		c.d_props = d_props.clone();
		return c;
	}

	@Override
	public String toString() {
		return getName();
	}
}
