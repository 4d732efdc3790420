/*
 * A group of vehicle shapes that fills itself with a default wheelchair and a default bed. It puts
 * them back when a restore leaves it empty, and makes nested groups of its own type. Its filter
 * lets in only shapes and subgroups of this class, and it answers the name property with the
 * group's own name.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.TypeFilter;

public class VehicleShapeComp extends Composite<VehicleShape> {
	static final long serialVersionUID = 1;

	/**
	 * Only this constructor adds the defaults; the named one does not, so subgroups made by
	 * newGroup start empty.
	 */
	public VehicleShapeComp() {
		this(Intl.intl("Vehicle Shapes"));
		addDefault();
	}

	public VehicleShapeComp(String name) {
		super(name);
	}

	/**
	 * One filter instance is shared by every group and lets in only VehicleShape and
	 * VehicleShapeComp elements.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(new Class[] {VehicleShape.class, VehicleShapeComp.class});
	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(final String name) {
		return new VehicleShapeComp(name);
	}

	/**
	 * Appends two shapes without clearing existing entries, which is why reset clears first.
	 */
	public void addDefault() {
		VehicleShape defaultWheelchair = new VehicleShape();
		defaultWheelchair.setProperty(VehicleShape.PROP_NAME, Intl.intl("Default Wheelchair"));
		defaultWheelchair.setProperty(VehicleShape.PROP_POINTS, VehicleShape.PROP_POINTS_DEFAULT_WHEELCHAIR.defVal);
		defaultWheelchair.setProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR.defVal);
		defaultWheelchair.setProperty(VehicleShape.PROP_ANIM_TYPE, VehicleShape.AnimType.WHEELCHAIR);
		defaultWheelchair.setProperty(VehicleShape.PROP_MODEL, new ResourceAvatar("props/Wheelchair/Wheelchair.bea"));
		defaultWheelchair.setProperty(VehicleShape.PROP_ALLOW_LATERAL, false);
		add(defaultWheelchair);

		VehicleShape defaultBed = new VehicleShape();
		defaultBed.setProperty(VehicleShape.PROP_NAME, Intl.intl("Default Bed"));
		defaultBed.setProperty(VehicleShape.PROP_POINTS, VehicleShape.PROP_POINTS_DEFAULT_BED_TWO_NURSES.defVal);
		defaultBed.setProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_BED_TWO_NURSES.defVal);
		defaultBed.setProperty(VehicleShape.PROP_ANIM_TYPE, VehicleShape.AnimType.BED);
		defaultBed.setProperty(VehicleShape.PROP_MODEL, new ResourceAvatar("props/HospitalBed02/HospitalBed02.bea"));
		defaultBed.setProperty(VehicleShape.PROP_OCCAVATAR_OFFSET, new UnitPoint3D(-0.15,0,0.9, SI.METER));	// OCC only offset
		defaultBed.setProperty(VehicleShape.PROP_ALLOW_LATERAL, true);
		add(defaultBed);
	}

	public void restoreFrom(VehicleShapeComp vShapeComp) {
		super.restoreFrom(vShapeComp);
		// Restoring from an empty source still leaves the two default shapes in place.
		if (this.isEmpty()) addDefault();
	}

	public void reset() {
		// The clear and the re-add happen between pause and resume, so the empty state in between
		// is bracketed.
		this.pauseUpdates();
		this.clear();
		this.addDefault();
		this.resumeUpdates();
	}

	@Override
	public Object getProperty(Object property) {
		// Identity comparison on the key; a group reports its own name instead of a stored name
		// property.
		if (property == VehicleShape.PROP_NAME) {
			return getName();
		} else {
			return super.getProperty(property);
		}
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Vehicle Shape Group");
	}

}
