package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.PathFollow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.LineSeg3D;

/**
 * Inverse-steering seek that mills about in some rooms: the occupant heads for a point of the rooms
 * it can walk straight to (drawn from its seed, triangles weighted by area), and on arriving either
 * draws the next or stays there.
 */
public class WanderRoom extends ASeek {
	private static final long serialVersionUID = 1L;

	/** Draws of a point before the occupant keeps the one it has. */
	private static final int TRIES = 8;

	private final Set<ANode> d_rooms;
	private final boolean d_repick;
	private final Random d_rnd;
	private Point3d d_target;

	/**
	 * @param rooms the rooms wandered in
	 * @param repick whether a new point is drawn on arrival (else the occupant stays at the point reached)
	 */
	public WanderRoom(KB kb, OccAgent oa, Collection<ANode> rooms, boolean repick) {
		super(kb, oa, oa.getOccupantRadius());
		d_rooms = new HashSet<>(rooms);
		d_repick = repick;
		d_rnd = new Random(oa.getOcc().rseed);
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa) {
		return null;
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) {
		Point3d pos = oa.getPos();
		if (d_target == null || d_repick && pos.distance(d_target) <= getArrivalRadius())
			d_target = pick(kb, oa, pos);
		Predicate<PathChange> filter = PathFilters.filterEdges(EdgeFilters.acceptAll());
		return new SeekCurve(new LineSeg3D(pos, new Point3d(d_target)), Util.getWallSlider(kb, oa, filter), filter, true);
	}

	/** A point of the rooms in straight reach of pos without crossing a door, or pos when none is found. */
	private Point3d pick(KB kb, OccAgent oa, Point3d pos) {
		List<Tri> tris = new ArrayList<>();
		double total = 0;
		for (Tri t : kb.getMesh().getTris())
			if (d_rooms.contains(t.node)) {
				tris.add(t);
				total += t.area();
			}
		for (int i = 0; i < TRIES && total > 0; i++) {
			double a = d_rnd.nextDouble() * total;
			Tri t = tris.get(tris.size() - 1);
			for (Tri u : tris)
				if ((a -= u.area()) < 0) {
					t = u;
					break;
				}
			double r1 = Math.sqrt(d_rnd.nextDouble()), r2 = d_rnd.nextDouble();
			Point3d p = new Point3d();
			p.scaleAdd(1 - r1, t.v[0].p, p);
			p.scaleAdd(r1 * (1 - r2), t.v[1].p, p);
			p.scaleAdd(r1 * r2, t.v[2].p, p);
			if (!kb.getMesh().isPathObstructed(oa.getOcc().tri, pos, t, p, oa.getOccupantRadius(), e -> !e.isDoor()))
				return p;
		}
		return pos;
	}
}
