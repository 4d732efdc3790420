package inferno.sim;

import static org.junit.Assert.*;

import inferno.data2.ANode;
import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.geom.SeekCurve;
import inferno.sim.steering.inverse.OccInfo;
import inferno.sim.steering.inverse.SeekInfo;
import inferno.sim.steering.inverse.SeekSeparation;
import inferno.sim.steering.inverse.Senses;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.Door;
import merlin.data.egress.geom.Room;
import merlin.data.egress.scripting.Behavior;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import org.jscience.physics.units.SI;
import org.junit.Test;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/** Imported occupants walking, queueing and leaving, driven by the calls the engine's loop makes. */
public class OccupantSimTest {
	/**
	 * An axis-aligned rectangle at z = 0, added to the floor.
	 */
	static Room room(Floor f, String name, double x0, double y0, double x1, double y1) {
		Room r = Room.fromPolygon(name, new Point3d(x0, y0, 0), new Point3d(x1, y0, 0), new Point3d(x1, y1, 0), new Point3d(x0, y1, 0));
		f.add(r);
		return r;
	}

	/**
	 * Passing null for r2 gives a door with one room, as the exits here use.
	 */
	static Door door(Floor f, String name, double x0, double y0, double x1, double y1, Room r1, Room r2) {
		Door d = new Door(name, new Point3d(x0, y0, 0), new Point3d(x1, y1, 0), r1, r2);
		f.add(d);
		return d;
	}

	/**
	 * Names run occ0, occ1, … from the count of agents already added, so they stay unique only
	 * while agents come through here; every occupant gets the first profile.
	 */
	static EgressAgent occ(MerlinData md, Room r, double x, double y, Behavior b) {
		EgressAgent a = new EgressAgent("occ" + md.agents.flatten(EgressAgent.class).size(), md.profiles.flatten(OccProfile.class).get(0),
				new OccLocation(r, new Point3d(x, y, 0)));
		a.setBehavior(b);
		md.agents.add(a);
		return a;
	}

	/**
	 * This stays NaN for an occupant that never exited, as the refuge test checks.
	 */
	private static double tExited(KB kb, OccAgent a) {
		return kb.getPredefTag(PredefTag.EXITED).getInfo(a).tLastTagged;
	}

	/** Every occupant of the example model leaves through its exit, in SFPE and in steering mode. */
	@Test
	public void exampleEveryoneLeavesInBothModes() throws Exception {
		for (boolean steering : new boolean[] { false, true }) {
			MerlinData md = MerlinIO.readModel("examples/two_rooms.pth", new MerlinOIS.DecisionMaker());
			KB kb = SimDriver.importWorld(md, steering, steering);
			assertTrue(new SimDriver(kb).run(120));
			ANode exit = ModelImportTest.node(kb, "Exit");
			assertEquals(kb.getAgents().size(), exit.getTotalUsage());
			for (OccAgent a : kb.getAgents())
				assertTrue(Double.isFinite(tExited(kb, a)));
		}
	}

	/** A hall with one exit 1.2 m wide and 24 occupants standing 2 to 5 m from it. */
	public static MerlinData hall() {
		MerlinData md = new MerlinData(true);
		Floor f = md.floors.flatten(Floor.class).get(0);
		Room r = room(f, "Hall", 0, 0, 8, 8);
		door(f, "Exit", 8, 3.4, 8, 4.6, r, null);
		for (int i = 0; i < 24; i++)
			occ(md, r, 5 + (i % 4) * 0.7, 1 + (i / 4) * 1.1, null);
		return md;
	}

	/** An occupant too wide for the door between it and the exit is lost and stays; the others leave. */
	@Test
	public void occupantWithNoWayOutIsLost() throws Exception {
		MerlinData md = MerlinIO.readModel("examples/two_rooms.pth", new MerlinOIS.DecisionMaker());
		OccProfile wide = new OccProfile("wide");
		// A shoulder width of 1.2 m is wider than Door AB's 1 m.
		wide.set(OccProfile.PROP_SHOULDER_WIDTH, new ConstantCurve(new UnitDouble(1.2, SI.METER)));
		md.agents.flatten(EgressAgent.class).get(0).setProfile(wide);
		KB kb = SimDriver.importWorld(md, false, false);
		// run returns false here because the lost occupant never finishes.
		assertFalse(new SimDriver(kb).run(60));
		OccAgent a = kb.getAgents().get(0);
		assertTrue(a.isLost() && !a.isDone());
		assertEquals(kb.getAgents().size() - 1, ModelImportTest.node(kb, "Exit").getTotalUsage());
	}

	/**
	 * In SFPE mode the exit lets occupants out no faster than 1.32 pers/s per metre of effective width,
	 * the rest queueing; in steering mode a door with its own flow limit queues at that rate.
	 */
	@Test
	public void doorsQueueAtTheirFlowRate() {
		for (boolean steering : new boolean[] { false, true }) {
			MerlinData md = hall();
			// NaN leaves the SFPE exit without a rate of its own; at 0.8 pers/s in steering mode
			// one occupant is released every 1.25 s.
			md.floors.flatten(Door.class).get(0).setFlowRate(steering ? 0.8 : Double.NaN);
			KB kb = SimDriver.importWorld(md, steering, steering);
			SimDriver sim = new SimDriver(kb);
			DoorQueue q = ModelImportTest.node(kb, "Exit").doorQueue;
			int maxQueued = 0;
			while (!kb.getAgents().stream().allMatch(OccAgent::isDone) && kb.getCurrentSimTime() < 120) {
				sim.step();
				maxQueued = Math.max(maxQueued, q.size());
			}
			List<Double> times = new ArrayList<>();
			kb.getAgents().forEach(a -> times.add(tExited(kb, a)));
			times.sort(null);
			// With boundary layers b, the SFPE gap is 1 / (1.32 × (1.2 - b)) seconds.
			double release = steering ? 1 / 0.8 : 1 / (IDoorFlowrate.SFPE_SPECIFIC_FLOW * (1.2 - KB.DOOR_BOUNDARY_LAYERS));
			for (int i = 1; i < times.size(); i++)
				assertTrue(times.get(i) - times.get(i - 1) >= release - 1e-6);
			// The mean gap over the whole run must lie within 5% of the release interval; each gap
			// alone only has a lower bound.
			assertEquals(release, (times.get(times.size() - 1) - times.get(0)) / (times.size() - 1), 0.05 * release);
			assertTrue(maxQueued > (steering ? 1 : 10));
		}
	}

	/** An occupant taken out of a door's queue is sent back alone; the others behind the door keep their places. */
	@Test
	public void removalFromDoorQueueSendsBackOnlyThatOccupant() {
		KB kb = SimDriver.importWorld(hall(), false, false);
		SimDriver sim = new SimDriver(kb);
		DoorQueue q = ModelImportTest.node(kb, "Exit").doorQueue;
		// The 30 s cap keeps the loop from running forever if the queue never reaches 5.
		while (q.size() < 5 && kb.getCurrentSimTime() < 30)
			sim.step();
		int n = q.size();
		OccAgent a = kb.getActiveAgents().stream().filter(q::contains).findFirst().get();
		q.removeFromQueue(a);
		q.updateQueue(kb, kb.getDt());
		assertFalse(q.contains(a));
		// The queue may shrink by two: a itself, plus one occupant released by the update.
		assertTrue(q.size() >= n - 2);
	}

	/** In steering mode bodies never come closer than their squeezed radii, and everyone leaves. */
	@Test
	public void steeringBodiesKeepTheirSqueezedSpace() {
		MerlinData md = new MerlinData(true);
		Floor f = md.floors.flatten(Floor.class).get(0);
		Room r = room(f, "Hall", 0, 0, 8, 8);
		door(f, "Exit", 8, 3.5, 8, 4.5, r, null);
		for (int i = 0; i < 20; i++)
			occ(md, r, 1 + (i % 5) * 1.2, 1 + (i / 5) * 1.5, null);
		KB kb = SimDriver.importWorld(md, true, true);
		SimDriver sim = new SimDriver(kb);
		while (!kb.getAgents().stream().allMatch(OccAgent::isDone) && kb.getCurrentSimTime() < 120) {
			sim.step();
			for (OccAgent a : kb.getActiveAgents())
				for (OccAgent b : kb.getActiveAgents()) {
					double min = a.getOccupantRadius() * a.getOcc().minSqueezeFactor + b.getOccupantRadius() * b.getOcc().minSqueezeFactor;
					// Pairs include a with itself, which is skipped.
					assertTrue(a == b || a.getPos().distance(b.getPos()) >= min - 1e-6);
				}
		}
		assertTrue(kb.getAgents().stream().allMatch(OccAgent::isDone));
	}

	/** In steering mode an occupant turning round the inner corner of an L-shaped room keeps its body off the corner. */
	@Test
	public void steeringKeepsTheBodyOffAnInnerCorner() {
		MerlinData md = new MerlinData(true);
		Floor f = md.floors.flatten(Floor.class).get(0);
		// The inner corner is at (2, 2); the occupant starts in the horizontal leg, and the exit
		// is at the top of the vertical leg.
		Room r = Room.fromPolygon("L", new Point3d(0, 0, 0), new Point3d(8, 0, 0), new Point3d(8, 2, 0), new Point3d(2, 2, 0), new Point3d(2, 8, 0), new Point3d(0, 8, 0));
		f.add(r);
		door(f, "Exit", 0.5, 8, 1.5, 8, r, null);
		occ(md, r, 7, 1, null);
		KB kb = SimDriver.importWorld(md, true, true);
		SimDriver sim = new SimDriver(kb);
		OccAgent a = kb.getAgents().get(0);
		double closest = Double.POSITIVE_INFINITY;
		while (!a.isDone() && kb.getCurrentSimTime() < 30) {
			sim.step();
			// This is the distance to the inner corner (2, 2).
			closest = Math.min(closest, Math.hypot(a.getPos().x - 2, a.getPos().y - 2));
		}
		assertTrue(a.isDone());
		assertTrue("closest " + closest, closest >= a.getGeometryRadius());
	}

	/**
	 * Inverse steering's senses made with no wall slider (as the group planner makes them) still find
	 * the walls near; standing still beside another, with no stop cost cached yet, names no one as costly.
	 */
	@Test
	public void sensesWithoutWallSliderAndStopCostBesideAnother() {
		KB kb = SimDriver.importWorld(hall(), true, true);
		new SimDriver(kb).step();
		OccAgent a = kb.getAgents().get(0); // near (5, 1), the next at (5.7, 1)
		OccInfo oi = new OccInfo(kb, a, null, o -> true);
		Senses senses = new Senses(kb, new Senses.Memory(), a, null, null, 1.5,
				List.of(new Senses.AgentFilter(SeekSeparation.FILTERID, o -> true, 2, Math.PI)));
		// The existing note already names the wall found.
		assertEquals(1, senses.getNearWalls(kb, oi).size()); // the wall at y = 0
		SeekInfo si = new SeekInfo(new SeekCurve(new LineSeg3D(a.getPos(), new Point3d(8, 4, 0)), null, null, true), null, true);
		List<OccAgent> costly = new ArrayList<>();
		new SeekSeparation(kb, oi, si, senses).getCost(kb, oi, senses, si, null, costly::add);
		assertTrue(costly.isEmpty());
	}

	/**
	 * SFPE speeds: on a stair an occupant walks at its speed times the stair fraction for the stair's
	 * slope; in a crowded room at its speed times the fundamental diagram's fraction for the room's density.
	 */
	@Test
	public void speedsFollowStairSlopeAndRoomDensity() {
		MerlinData md = new MerlinData(true);
		Floor f = md.floors.flatten(Floor.class).get(0);
		// The stair polygon is flat; only the riser and tread set its speed fraction.
		Room stair = Room.fromPolygon("Stair", new Point3d(0, 0, 0), new Point3d(10, 0, 0), new Point3d(10, 2, 0), new Point3d(0, 2, 0));
		stair.setTerrain(Room.Terrain.STAIR, 0.18, 0.28);
		f.add(stair);
		door(f, "Exit", 10, 0.5, 10, 1.5, stair, null);
		occ(md, stair, 1, 1, null);
		Room crowd = room(f, "Crowd", 20, 0, 24, 4);
		door(f, "Exit2", 24, 1.5, 24, 2.5, crowd, null);
		for (int i = 0; i < 32; i++)
			occ(md, crowd, 20.25 + (i % 8) * 0.5, 0.25 + (i / 8) * 0.5, null);
		KB kb = SimDriver.importWorld(md, false, false);
		SimDriver sim = new SimDriver(kb);
		// Agents keep their creation order: 0 is the stair occupant, and 1 is the first of the
		// crowd.
		OccAgent a = kb.getAgents().get(0), c = kb.getAgents().get(1);
		Point3d c0 = c.getPos();
		sim.step();
		assertEquals(c.getOcc().maxVel * KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM.get(2.0) * sim.kb.getDt(), c.getPos().distance(c0), 1e-9);
		double x0 = a.getPos().x, t0 = kb.getCurrentSimTime();
		while (kb.getCurrentSimTime() < t0 + 4)
			sim.step();
		double v = (a.getPos().x - x0) / (kb.getCurrentSimTime() - t0);
		assertEquals(a.getOcc().maxVel * KnownFuncs.SFPE_STAIR_FUNCTION.get(0.18 / 0.28), v, 1e-6);
	}

	/**
	 * Two crowds cross one door in opposite directions (their behaviours name opposite exits): the
	 * cycle breaker resolves the face-offs and everyone leaves, with and without steering.
	 */
	@Test
	public void counterFlowThroughOneDoorFinishes() {
		for (boolean steering : new boolean[] { false, true }) {
			MerlinData md = new MerlinData(true);
			Floor f = md.floors.flatten(Floor.class).get(0);
			Room a = room(f, "A", 0, 0, 6, 6), b = room(f, "B", 6, 0, 12, 6);
			door(f, "D", 6, 2.5, 6, 3.5, a, b);
			Behavior west = new Behavior("west"), east = new Behavior("east");
			// Each group's goal is the exit on the far side, so both must cross D against each
			// other.
			west.addGoal(Behavior.Goal.exit(door(f, "XA", 0, 2, 0, 4, a, null)));
			east.addGoal(Behavior.Goal.exit(door(f, "XB", 12, 2, 12, 4, b, null)));
			for (int i = 0; i < 6; i++) {
				occ(md, a, 3 + (i % 3) * 0.8, 1.5 + (i / 3) * 2.5, east);
				occ(md, b, 7 + (i % 3) * 0.8, 1.5 + (i / 3) * 2.5, west);
			}
			KB kb = SimDriver.importWorld(md, steering, true);
			assertTrue(new SimDriver(kb).run(120));
			assertEquals(6, ModelImportTest.node(kb, "XA").getTotalUsage());
			assertEquals(6, ModelImportTest.node(kb, "XB").getTotalUsage());
		}
	}

	/** A refuge behaviour takes its occupant into the room and tags it there; it does not leave by an exit. */
	@Test
	public void refugeGoalTagsTheOccupantInTheRoom() {
		MerlinData md = new MerlinData(true);
		Floor f = md.floors.flatten(Floor.class).get(0);
		Room a = room(f, "A", 0, 0, 6, 6), b = room(f, "Refuge", 6, 0, 12, 6);
		door(f, "D", 6, 2.5, 6, 3.5, a, b);
		door(f, "X", 0, 2, 0, 4, a, null);
		Behavior refuge = new Behavior("refuge");
		refuge.addGoal(Behavior.Goal.refuge(b));
		occ(md, a, 1, 1, refuge);
		KB kb = SimDriver.importWorld(md, false, false);
		SimDriver sim = new SimDriver(kb);
		OccAgent oa = kb.getAgents().get(0);
		Tag reached = kb.getPredefTag(PredefTag.REPORT_REFUGE_REACHED);
		// The 30 s cap ends the loop if the refuge tag never comes.
		while (!Double.isFinite(reached.getInfo(oa).tLastTagged) && kb.getCurrentSimTime() < 30)
			sim.step();
		assertSame(ModelImportTest.node(kb, "Refuge"), oa.getOcc().curNode);
		assertTrue(oa.isDone()); // its behaviour over, it is removed (the profile's default), not exited
		assertTrue(Double.isNaN(tExited(kb, oa)));
		// An occupant that is done is no longer counted in the room.
		assertEquals(0, ModelImportTest.node(kb, "Refuge").getNumOccupants());
	}
}
