package merlin.geom;

import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/**
 * Spatial search over a model's geometry (the rooms and doors of its floors).
 */
public class GeomLocation {
	private final MerlinData d_md;

	/** Search over md. */
	public GeomLocation(MerlinData md) {
		d_md = md;
	}

	/** Finds geometry by its bounds. */
	public interface ILocator {
		/**
		 * Marks in result each object whose bounds the test finds in one of the containments
		 * whose {@link Containment#mask} bits are in mask.
		 */
		void find(ITest<AABox> test, IResult<IDisplayableGeomSrc> result, int mask);
	}

	/** The search, over the model as it stands when called (the caller holds a lock). */
	public ILocator getLocator() {
		return (test, result, mask) -> {
			for (IEgressComp c : d_md.floors.getDeepMembers(IEgressComp.class)) {
				Containment ctmt = test.test(c.getBounds());
				if ((ctmt.mask & mask) != 0)
					result.mark(c, ctmt);
			}
		};
	}
}
