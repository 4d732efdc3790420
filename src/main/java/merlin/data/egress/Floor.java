package merlin.data.egress;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypeFilter;

/** A floor: the rooms and doors at one working height. */
public class Floor extends Composite<IEgressComp> {
	static final long serialVersionUID = 1L;

	private static final Predicate<ICompElement> FILTER = new TypeFilter<>(IEgressComp.class);

	private UnitDouble d_z;

	/** A floor at working height {@code z}. */
	public Floor(String name, UnitDouble z) {
		super(name);
		d_z = z;
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return FILTER;
	}

	/** The floor's working height. */
	public UnitDouble getWorkingZ() {
		return d_z;
	}
}
