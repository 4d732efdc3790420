package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.function.Predicate;

import javax.vecmath.Point3d;

/**
 * The end of a path at an exit: the seek point slides along the part of the exit a body of the given
 * radius fits through, to the point nearest the occupant.
 */
public class ExitSeek extends WaypointSeek {
	private static final long serialVersionUID = 1L;

	public final WingedEdge edge;
	private final Point3d[] d_seg;

	public ExitSeek(Mesh mesh, WingedEdge exit, TriPoint last, double radius, Predicate<WingedEdge> filter) {
		super(new TriPoint(exit.t1, last.p), filter);
		edge = exit;
		Point3d[] seg = mesh.getEdgeSegment(exit, last.p, radius);
		d_seg = seg != null ? seg : new Point3d[] { last.p, last.p };
	}

	@Override
	public void updateSeekPt(TriPoint agent, double minWallDist, Mesh mesh) {
		d_pt = new TriPoint(edge.t1, DoorSeek.slide(d_seg, agent.p, minWallDist));
	}
}
