package inferno.sim;

import static inferno.sim.OccupantSimTest.door;
import static inferno.sim.OccupantSimTest.occ;
import static org.junit.Assert.*;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.Room;
import merlin.data.egress.scripting.Behavior;

import org.jscience.physics.units.SI;
import org.junit.Test;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.UniformCurve;

/** Profiles applied by the import, elevators and occupant sources, driven by the calls the engine's loop makes. */
public class ElevatorSourceTest {
	private static Room room(Floor f, String name, double x0, double y0, double x1, double y1, double z) {
		Room r = Room.fromPolygon(name, new Point3d(x0, y0, z), new Point3d(x1, y0, z), new Point3d(x1, y1, z), new Point3d(x0, y1, z));
		f.add(r);
		return r;
	}

	private static UniformCurve uniform(double a, double b, org.jscience.physics.units.Unit u) {
		return new UniformCurve(new UnitDouble(a, u), new UnitDouble(b, u));
	}

	/**
	 * The import draws each occupant's values from its profile with its own seed: speed from a
	 * profile overriding the shared one, width and elevator wait from the shared one.
	 */
	@Test
	public void importAppliesTheProfileWithTheOccupantsSeed() {
		MerlinData md = new MerlinData(true);
		Floor f = md.floors.flatten(Floor.class).get(0);
		Room a = room(f, "A", 0, 0, 10, 10, 0);
		door(f, "X", 0, 4, 0, 6, a, null);
		OccProfile shared = md.profiles.flatten(OccProfile.class).get(0);
		shared.set(OccProfile.PROP_SHOULDER_WIDTH, uniform(0.4, 0.6, SI.METER));
		shared.set(OccProfile.PROP_ELEVATOR_WAIT_TIME, new ConstantCurve(new UnitDouble(30, SI.SECOND)));
		OccProfile fast = new OccProfile(shared);
		UniformCurve speed = uniform(0.8, 1.6, SI.METER.divide(SI.SECOND));
		fast.set(OccProfile.PROP_MAXVEL, speed);
		for (int i = 0; i < 3; i++)
			occ(md, a, 2 + 2 * i, 5, null).setProfile(fast);
		KB kb = SimDriver.importWorld(md, false, false);
		List<Float> speeds = new ArrayList<>();
		for (EgressAgent ea : md.agents.flatten(EgressAgent.class)) {
			Occupant o = kb.getAgents().get(speeds.size()).getOcc();
			UnitDouble v = OccProfileSim.getDistVal(speed, OccProfileSim.PROP_MAXVEL.seed, new Random(), ea.getProfileSeed());
			assertEquals(v.get(SI.METER.divide(SI.SECOND)), o.maxVel, 1e-6);
			UnitDouble w = OccProfileSim.getDistVal(shared.get(OccProfile.PROP_SHOULDER_WIDTH), 70367L, new Random(), ea.getProfileSeed());
			assertEquals(w.get(SI.METER) / 2, o.bodyShape.getOccRadius(), 1e-9);
			assertEquals(30, o.elevatorWaitTime.maxWaitTime, 0);
			assertSame(o.orient, ((inferno.data2.CylinderShape) o.bodyShape).orient);
			speeds.add(o.maxVel);
		}
		assertEquals(3, speeds.stream().distinct().count());
		assertTrue(new SimDriver(kb).run(60));
	}

	/**
	 * Two occupants on the upper floor ride a car that takes one at a time down to the ground floor
	 * and leave by its exit; the car never holds more than its load, and each ride takes its time.
	 */
	@Test
	public void upperFloorOccupantsTakeTheElevatorDownAndExit() {
		for (boolean steering : new boolean[] { false, true }) {
			MerlinData md = new MerlinData(true);
			Floor g = md.floors.flatten(Floor.class).get(0), up = new Floor("Floor 4 m", new UnitDouble(4, SI.METER));
			md.floors.add(up);
			Room lobby = room(g, "Lobby", 0, 0, 6, 4, 0), car0 = room(g, "Car0", 6, 1, 8, 3, 0);
			Room office = room(up, "Office", 0, 0, 6, 4, 4), car1 = room(up, "Car1", 6, 1, 8, 3, 4);
			door(g, "X", 0, 1.5, 0, 2.5, lobby, null);
			Elevator lift = new Elevator("Lift");
			lift.addLevel(car0, door(g, "E0", 6, 1.5, 6, 2.5, lobby, car0), true);
			lift.addLevel(car1, new merlin.data.egress.geom.Door("E1", new Point3d(6, 1.5, 4), new Point3d(6, 2.5, 4), office, car1), false);
			up.add(lift.getLevels().get(1).door);
			lift.setCar(1, 2, 1);
			md.elevators.add(lift);
			Behavior ride = new Behavior("ride");
			ride.addGoal(Behavior.Goal.elevator(lift));
			ride.addGoal(Behavior.Goal.exit());
			for (int i = 0; i < 2; i++)
				occ(md, office, 2, 1 + 2 * i, ride).setLocation(new merlin.data.egress.agents.OccLocation(office, new Point3d(2, 1 + 2 * i, 4)));
			KB kb = SimDriver.importWorld(md, steering, steering);
			SimDriver sim = new SimDriver(kb);
			ANode c1 = ModelImportTest.node(kb, "Car1");
			int most = 0;
			while (kb.getCurrentSimTime() < 120 && !kb.getAgents().stream().allMatch(OccAgent::isDone)) {
				sim.step();
				most = Math.max(most, c1.getNumOccupants());
			}
			assertEquals(1, most);
			assertEquals(2, ModelImportTest.node(kb, "X").getTotalUsage());
			assertEquals(2, ModelImportTest.node(kb, "E0").getTotalUsage());
			double[] t = new double[2];
			for (int i = 0; i < 2; i++)
				t[i] = kb.getPredefTag(PredefTag.EXITED).getInfo(kb.getAgents().get(i)).tLastTagged;
			// the second waits for the car's round trip: two 2 s rides and four door movements at least
			assertTrue(Math.abs(t[1] - t[0]) > 2 * 2 + 4 * 1);
		}
	}

	/** A source adds its occupants at its rate from its start time, each somewhere clear in its room, and they leave. */
	@Test
	public void sourceAddsItsOccupantsAtItsRate() {
		MerlinData md = new MerlinData(true);
		Floor f = md.floors.flatten(Floor.class).get(0);
		Room a = room(f, "A", 0, 0, 4, 4, 0);
		door(f, "X", 0, 1.5, 0, 2.5, a, null);
		OccSourceObj so = new OccSourceObj("Src");
		so.set(a, 2, 5, 1);
		so.setMix(md.profiles.flatten(OccProfile.class), List.of());
		md.occSources.add(so);
		KB kb = SimDriver.importWorld(md, true, true);
		SimDriver sim = new SimDriver(kb);
		List<Double> added = new ArrayList<>();
		while (kb.getCurrentSimTime() < 60 && !(kb.checkOccSourcesFinished() && kb.getActiveAgents().isEmpty())) {
			int n = kb.getAgents().size();
			sim.step();
			for (int i = n; i < kb.getAgents().size(); i++) {
				added.add(kb.getCurrentSimTime() - kb.getDt());
				OccAgent o = kb.getAgents().get(i);
				for (OccAgent other : kb.getActiveAgents())
					if (other != o)
						assertTrue(other.getPos().distance(o.getPos()) >= o.getOccupantRadius() + other.getOccupantRadius());
			}
		}
		assertEquals(5, added.size());
		for (int i = 0; i < 5; i++)
			assertEquals(1 + i * 0.5, added.get(i), kb.getDt() / 2);
		assertEquals(5, ModelImportTest.node(kb, "X").getTotalUsage());
	}
}
