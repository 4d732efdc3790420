/*
 * Supplies display settings for egress objects: face and edge primitive properties chosen per
 * object, egress type, colour and line alpha, plus curve and face error tolerances and bit-flag
 * draw options.
 */
package merlin.geom;

import java.awt.Color;

import merlin.data.egress.IEgressObj;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

public interface IMerlinDispProps extends IDisplayProps
{
	// corridor draw options
	public static final int CDO_EDGES = 1;
	/**
	 * The values are separate bits, so they can be combined, for example 1 | 2 = 3 selects both
	 * edges and direction arrow.
	 */
	public static final int CDO_DIR_ARROW = 2;

	public static enum EgressType
	{
		BOUNDARY,
		ROOM,
		CORRIDOR,
		THIN_DOOR,
		THICK_DOOR,
		EXIT_DOOR,
		BLOCKAGE,
	}
	
	public IPrimProps getFaceProps(IEgressObj obj, EgressType type, Color color, float lineAlpha);
	public IPrimProps getEdgeProps(IEgressObj obj, EgressType type, Color color, float lineAlpha);
	public double getCurveError();
	public double getFaceError();
	public int getCorridorDrawOptions();
	public int getDoorDrawOptions();
	
	// door draw options
	public static final int DDO_ONEWAY =    1;
}
