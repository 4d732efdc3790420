package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.function.Predicate;

import javax.vecmath.Point3d;

/**
 * The end of a path at a door: the seek point slides along the door's passable segment to the point
 * nearest the occupant, in the triangle beyond.
 */
public class DoorSeek extends WaypointSeek {
	private static final long serialVersionUID = 1L;

	public final WingedEdge door;
	public final DoorDir dir;
	public final boolean isVirtual;
	private final Point3d[] d_seg;

	public DoorSeek(WingedEdge door, Point3d[] segment, TriPoint beyond, Predicate<WingedEdge> filter, boolean isVirtual) {
		super(beyond, filter, isVirtual ? door : null);
		this.door = door;
		this.dir = door.getDir(beyond.tri);
		this.isVirtual = isVirtual;
		d_seg = segment;
	}

	@Override
	public void updateSeekPt(TriPoint agent, double minWallDist, Mesh mesh) {
		d_pt = new TriPoint(d_pt.tri, slide(d_seg, agent.p, minWallDist));
	}

	/** The point of seg, pulled in by margin at both ends where it can, nearest p. */
	static Point3d slide(Point3d[] seg, Point3d p, double margin) {
		double len = seg[0].distance(seg[1]);
		double m = Math.min(margin, len / 2);
		double dx = seg[1].x - seg[0].x, dy = seg[1].y - seg[0].y;
		double t = len == 0 ? 0 : ((p.x - seg[0].x) * dx + (p.y - seg[0].y) * dy) / (len * len);
		t = Math.max(m / Math.max(len, 1e-12), Math.min(1 - m / Math.max(len, 1e-12), t));
		Point3d q = new Point3d();
		q.interpolate(seg[0], seg[1], len == 0 ? 0 : t);
		return q;
	}
}
