package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * Wanders in some rooms with a wander seek, but an occupant outside them first goes back in with
 * a {@link Seek} on the backup planner. Each step's calls go to the seek chosen by
 * {@link #generateSeekCurve}.
 */
public class WanderRoomSafe implements ISeekCalc, Serializable {
	private static final long serialVersionUID = 1L;

	private final ISeekCalc d_wander;
	private final Set<ANode> d_rooms;
	private final IPathPlanner d_backupPlanner;
	private Seek d_backup;
	private ISeekCalc d_current;

	/**
	 * @param wanderSeek the seek used inside the rooms
	 * @param rooms the rooms
	 * @param backupPlanner plans the way back into the rooms
	 */
	public WanderRoomSafe(ISeekCalc wanderSeek, Collection<ANode> rooms, IPathPlanner backupPlanner) {
		d_wander = wanderSeek;
		d_rooms = new HashSet<>(rooms);
		d_backupPlanner = backupPlanner;
		d_current = wanderSeek;
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
		if (d_rooms.contains(oa.getOcc().curNode))
			d_current = d_wander;
		else {
			if (d_backup == null)
				d_backup = new Seek(kb, oa, d_backupPlanner, Double.NaN);
			d_current = d_backup;
		}
		return d_current.generateSeekCurve(kb, oa);
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa) {
		return d_current.getPathFollow(oa);
	}

	@Override
	public void doorCrossed(double t, OccAgent oa, DoorQueue q) {
		d_current.doorCrossed(t, oa, q);
	}

	@Override
	public void init(KB kb, OccInfo oi, IParametric3D seekCurve) {
		d_current.init(kb, oi, seekCurve);
	}

	@Override
	public IdleSeparation getSeparation(KB kb, OccInfo oi) {
		return d_current.getSeparation(kb, oi);
	}

	@Override
	public double getSensingFOV(KB kb, OccInfo oi) {
		return d_current.getSensingFOV(kb, oi);
	}

	@Override
	public SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve seek) {
		return d_current.getSeekInfo(kb, oi, seek);
	}

	@Override
	public Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation sep, int options) {
		return d_current.getSeekDirs(kb, oi, seekInfo, sep, options);
	}

	@Override
	public double[] getCost(KB kb, OccInfo oi, Senses sense, SeekInfo seekInfo, Vector3d preferredDir, Vector3d dir) {
		return d_current.getCost(kb, oi, sense, seekInfo, preferredDir, dir);
	}

	@Override
	public BehaviorWeights getWeights(KB kb, OccInfo oi) {
		return d_current.getWeights(kb, oi);
	}

	@Override
	public boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d baseDir, Vector3d dir) {
		return d_current.isDirectionAllowed(kb, oa, baseDir, dir);
	}
}
