package inferno.sim.steering;

import static org.junit.Assert.*;

import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.sim.KB;
import inferno.sim.ModelImportTest;
import inferno.sim.OccAgent;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPath;
import inferno.sim.path.Path;
import inferno.sim.path.PathGen;

import javax.vecmath.Point3d;

import org.junit.Test;

import thunderheadeng.util.Pair;

/** Planning on the example model: rooms A [0,6]x[0,5] and B [6,12]x[0,5], door at x=6, y 2..3, exit at x=12, y 1.9..3.1. */
public class ShortestTest {
	private static OccAgent occupant(KB kb, int ix, double radius) {
		Occupant occ = kb.getAgents().get(ix).getOcc();
		// Gives the body a known radius, so the clearance kept at door jambs and exit edges is
		// known.
		occ.bodyShape = new CylinderShape(occ.loc, radius, radius, 1.8, occ.orient, occ.id);
		return kb.getAgents().get(ix);
	}

	@Test
	public void shortestPathToExitGoesRoundTheDoorJamb() throws Exception {
		KB kb = ModelImportTest.example();
		OccAgent oa = occupant(kb, 0, 0.25); // at (1, 1)
		Shortest planner = new Shortest(Shortest.getExitGoals(kb, new ExitGoal(null)));
		// A fresh planner needs a path. Once it has made one, it no longer does.
		assertTrue(planner.needsNewPath(kb, oa, 0));
		IPath path = planner.getPath(kb, oa, false);
		assertFalse(planner.needsNewPath(kb, oa, 0));
		// (1,1) -> lower jamb of the door less the radius (6, 2.25) -> straight on to the exit
		assertEquals(Math.hypot(5, 1.25) + 6, path.length(true), 1e-9);
		assertEquals(new Point3d(6, 2.25, 0), path.pointAt(1).getSeekPt().p);
		assertTrue(path.pointAt(2) instanceof ExitSeek);
		// at the end the path's direction is that of its last leg
		assertTrue(((Path) path).dirAt(1).epsilonEquals(((Path) path).dirAt(0.9), 1e-9));
		// the exit's seek point slides along the part of the exit the body fits through
		Point3d near = new Point3d(11, 4.5, 0);
		path.pointAt(2).updateSeekPt(new TriPoint(kb.getMesh().getTri(near), near), 0, kb.getMesh());
		// The exit spans y 1.9..3.1. Less the 0.25 radius, the seek point can lie in 2.15..2.85,
		// so (11, 4.5) clamps to 2.85.
		assertEquals(new Point3d(12, 2.85, 0), path.pointAt(2).getSeekPt().p);
		Pair<WingedEdge, DoorDir> target = path.getTargetDoor();
		assertTrue(target.v1.isExit());
		assertEquals(DoorDir.POSITIVE, target.v2);
		// a search that may not go as far as the exit gives up
		assertNull(Shortest.createPath(kb, oa, Shortest.getExitGoals(kb, new ExitGoal(null)).get(0), 0.25, 5, Shortest.getPathFilter(kb, oa)));
		// only the door on the path may be crossed
		assertTrue(planner.getTransientEdgeFilter(kb, oa).test(ModelImportTest.node(kb, "Door AB").getDoorEdges().get(0)));
	}

	@Test
	public void offsetFromLeaderStopsAtWallsAndCrossesDoors() throws Exception {
		KB kb = ModelImportTest.example();
		OccAgent leader = kb.getAgents().get(0), follower = kb.getAgents().get(1); // (1, 1) and (11, 4)
		Occupant lo = leader.getOcc();
		ITpSource.OffsetTpSource src = new ITpSource.OffsetTpSource(leader, kb.getMesh(), follower, 1.0);
		lo.loc.set(5.5, 2.5, 0);
		follower.getOcc().loc.set(9, 2.5, 0);
		lo.tri = kb.getMesh().getTri(lo.loc);
		TriPoint tp = src.getTriPoint(); // through the door into room B
		// Going 1 m from the leader at (5.5, 2.5) toward the follower gives (6.5, 2.5), past the
		// door at x = 6.
		assertEquals(new Point3d(6.5, 2.5, 0), tp.p);
		assertEquals("Room B", tp.tri.node.name);
		lo.loc.set(5.5, 4, 0);
		follower.getOcc().loc.set(9, 4, 0);
		lo.tri = kb.getMesh().getTri(lo.loc);
		// At y = 4 the door (y 2..3) is not between them.
		assertEquals(new Point3d(5.5, 4, 0), src.getTriPoint().p); // the wall is in the way: the leader's own point
	}

	@Test
	public void bodyWiderThanTheDoorFindsNoPath() throws Exception {
		KB kb = ModelImportTest.example();
		OccAgent oa = occupant(kb, 0, 0.55); // 1.1 m across, the door is 1 m
		assertNull(new Shortest(Shortest.getExitGoals(kb, new ExitGoal(null))).getPath(kb, oa, false));
		// from room B the 1.2 m exit is still open to it
		assertNotNull(new Shortest(Shortest.getExitGoals(kb, new ExitGoal(null))).getPath(kb, occupant(kb, 1, 0.55), false));
	}

	@Test
	public void pointGoalInTheNextRoomAndWanderNear() throws Exception {
		KB kb = ModelImportTest.example();
		OccAgent oa = occupant(kb, 0, 0.25);
		Point3d target = new Point3d(11, 4, 0);
		TriPoint tp = new TriPoint(kb.getMesh().getTri(target), target);
		// The line from (1, 1) to (11, 4) crosses x = 6 at y = 1 + 3 * 5 / 10 = 2.5, the middle of
		// the door.
		IPath path = new Shortest(new PathGen.PointGoal(tp)).getPath(kb, oa, false);
		// the straight line passes the middle of the door: no bend on the way
		assertEquals(Math.hypot(10, 3), path.length(true), 1e-9);
		assertEquals(tp, path.pointAt(path.getNumPoints(false) - 1).getSeekPt());
		// A point goal has no door to aim at.
		assertNull(path.getTargetDoor());
		// WanderNear's path must be the straight line to the point it is given.
		IPath straight = new WanderNear(kb, oa, (k, a) -> tp).getPath(kb, oa, false);
		assertEquals(oa.getPos().distance(target), straight.length(true), 1e-9);
	}
}
