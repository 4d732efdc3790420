package inferno.sim.path;

import static org.junit.Assert.*;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.ModelImportTest;
import inferno.sim.OccAgent;
import inferno.sim.OccupantSimTest;
import inferno.sim.SimDriver;

import org.junit.Test;

/** Door queue estimates over a queueing exit: who is queueing, and the flow rate seen. */
public class DoorQueueEstimateTest {
	@Test
	public void queueBeginsAtTheFirstStandingOccupantAndFlowTendsToTheDoorRate() {
		KB kb = SimDriver.importWorld(OccupantSimTest.hall(), false, false);
		SimDriver sim = new SimDriver(kb);
		ANode exit = ModelImportTest.node(kb, "Exit");
		DoorQueueEstimate est = new DoorQueueEstimate(kb, exit);
		DoorQueueEstimate.OccQueue q = est.getQueue(DoorDir.POSITIVE);
		int begin = -1;
		while (kb.getCurrentSimTime() < 16) {
			// The estimate is rebuilt from the active agents every 40 steps until 16 s of sim
			// time.
			for (int i = 0; i < 40; i++)
				sim.step();
			est.reset(kb);
			for (OccAgent a : kb.getActiveAgents())
				q.add(a, a.getPos().distance(exit.getDoorEdges().get(0).base.midpoint()));
			est.finish(kb);
			// begin stays -1 unless some sample found a queue start at or after 0.
			begin = Math.max(begin, q.getQueueBegin());
		}
		// the first occupants walk up to the door before they stand in its queue
		assertTrue(begin >= 0 && q.get(q.getQueueBegin()).occ.isWaiting(kb));
		double rate = IDoorFlowrate.SFPE_SPECIFIC_FLOW * (1.2 - KB.DOOR_BOUNDARY_LAYERS);
		assertEquals(rate, q.getFlowrate().getNominal(), 1e-9);
		// By 16 s the measured flow must be within 10 % of the nominal rate.
		assertEquals(rate, q.getFlowrate().getActual(), 0.1 * rate);
	}
}
