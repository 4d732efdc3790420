package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/** Where an occupant seeks this step: the curve, the unit direction (null: nowhere) and whether it is still under way. */
public class SeekInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public final IParametric3D seekCurve;
	public final Vector3d seekDir;
	public final boolean seeking;

	public SeekInfo(SeekCurve seek, Vector3d seekDir, boolean seeking) {
		this.seekCurve = seek.curve;
		this.seekDir = seekDir;
		this.seeking = seeking;
	}
}
