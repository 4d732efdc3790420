package inferno.sim.steering.locallyquickest;

import static org.junit.Assert.*;

import inferno.sim.KB;
import inferno.sim.ModelImportTest;
import inferno.sim.OccAgent;
import inferno.sim.SimDriver;
import inferno.sim.path.Estimate;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.Door;
import merlin.data.egress.geom.Room;

import org.junit.Test;

/** Door choice in steering mode, driven by the calls the engine's loop makes. */
public class LocallyQuickestTest {
	private static Point3d p(double x, double y) {
		return new Point3d(x, y, 0);
	}

	/** A 12 m x 8 m hall, an exit in each end wall, and n occupants in a block four wide near the east one. */
	private static MerlinData hall(int n, double eastFlow) {
		MerlinData md = new MerlinData(true);
		Floor f = md.floors.flatten(Floor.class).get(0);
		Room r = Room.fromPolygon("Hall", p(0, 0), p(12, 0), p(12, 8), p(0, 8));
		f.add(r);
		Door east = new Door("East", p(12, 3.5), p(12, 4.5), r, null);
		east.setFlowRate(eastFlow);
		f.add(east);
		f.add(new Door("West", p(0, 3.5), p(0, 4.5), r, null));
		// Four columns 1 m apart from x = 7.5 and rows 1 m apart from y = 2. Twenty occupants fill
		// x 7.5..10.5 and y 2..6, all nearer the east exit at x = 12.
		OccProfile prof = md.profiles.flatten(OccProfile.class).get(0);
		for (int i = 0; i < n; i++)
			md.agents.add(new EgressAgent("occ" + i, prof, new OccLocation(r, p(7.5 + (i % 4), 2 + i / 4))));
		return md;
	}

	/**
	 * Everyone starts nearer the east exit; once its queue (0.5 pers/s) makes waiting longer than the
	 * walk to the west exit, the crowd splits and both exits are used. A lone occupant takes the nearer one.
	 */
	@Test
	public void crowdSplitsWhenOneExitQueues() {
		KB kb = SimDriver.importWorld(hall(20, 0.5), true, true);
		assertTrue(new SimDriver(kb).run(120));
		int east = ModelImportTest.node(kb, "East").getTotalUsage(), west = ModelImportTest.node(kb, "West").getTotalUsage();
		// Every occupant leaves by exactly one of the two exits.
		assertEquals(20, east + west);
		// Each exit has to take at least 5 of the 20, so the split is a real one.
		assertTrue("east " + east + " west " + west, east >= 5 && west >= 5);

		kb = SimDriver.importWorld(hall(1, 0.5), true, true);
		assertTrue(new SimDriver(kb).run(60));
		// Alone and with no queue, occ0 at x = 7.5 is 4.5 m from East against 7.5 m from West.
		assertEquals(1, ModelImportTest.node(kb, "East").getTotalUsage());
	}

	/** A door not due for re-evaluation keeps the queue time last found for it, as long as it is not evaluated again. */
	@Test
	@SuppressWarnings("unchecked")
	public void unevaluatedDoorKeepsItsLastQueueTime() {
		KB kb = SimDriver.importWorld(hall(20, 0.5), true, true);
		kb.getAgents().forEach(a -> a.setSelected(true));
		SimDriver sim = new SimDriver(kb);
		Map<List<Object>, Double> seen = new HashMap<>();
		while (kb.getCurrentSimTime() < 20) {
			sim.step();
			for (OccAgent a : kb.getActiveAgents()) {
				// The key is agent, target and evaluation time. Whenever the same evaluation time
				// shows up again, its queue time must equal the one first seen.
				Map<ILocalTarget, LocallyQuickest.TargetEval> evals = (Map<ILocalTarget, LocallyQuickest.TargetEval>) kb.getProps().getDbgObj(a.getOcc(), "LOCQUICKEST_TARGETEVALS");
				if (evals != null)
					evals.forEach((t, e) -> assertEquals(seen.computeIfAbsent(List.of(a, t, e.tLastEvaluated), k -> e.queueTimeLastKnown), e.queueTimeLastKnown, 0));
			}
		}
	}

	/**
	 * The cost of a door: queueing and walking overlap (the larger counts), the current door's queue
	 * counts less, and the walk counts double once 35 m have been walked in the room.
	 */
	@Test
	public void costTakesTheLargerOfQueueAndWalk() {
		KB kb = SimDriver.importWorld(hall(1, 0.5), true, true);
		OccAgent a = kb.getAgents().get(0);
		Estimate.DoorToGoalValue none = new Estimate.DoorToGoalValue(null, null, 0, 0, null, null, null, Collections.emptyList());
		LocallyQuickest.TargetInfo ti = new LocallyQuickest.TargetInfo(null, null, none, null, 0);
		// With queue 10 and walk 4 the cost is the larger value, 10.
		assertEquals(10, LocalDoorCosts.getCost(kb, a, false, 0, 5, 0, 10, 4, ti), 1e-9);
		// With queue 2 and walk 4 the walk wins, so the cost is 4.
		assertEquals(4, LocalDoorCosts.getCost(kb, a, false, 0, 5, 0, 2, 4, ti), 1e-9);
		// For the current door the same queue 10 and walk 4 cost only 6.5.
		assertEquals(6.5, LocalDoorCosts.getCost(kb, a, true, 0, 5, 0, 10, 4, ti), 1e-9);
		// After 35 m walked in the room, a walk of 4 with no queue costs double, 8.
		assertEquals(8, LocalDoorCosts.getCost(kb, a, false, 35, 5, 0, 0, 4, ti), 1e-9);
	}
}
