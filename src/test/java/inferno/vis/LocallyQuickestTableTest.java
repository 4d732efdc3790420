package inferno.vis;

import static org.junit.Assert.*;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.SimDriver;

import java.util.List;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.Door;
import merlin.data.egress.geom.Room;

import org.junit.Test;

/** The debug table of the selected occupant's door choice. */
public class LocallyQuickestTableTest {
	/**
	 * For the selected occupant of a hall with an exit at each end, one row per exit with its
	 * distances, the chosen (nearer) exit highlighted; no selection clears the table.
	 */
	@Test
	public void showsTheSelectedOccupantsTargetsWithTheBestHighlighted() throws Exception {
		MerlinData md = new MerlinData(true);
		Floor f = md.floors.flatten(Floor.class).get(0);
		Room r = Room.fromPolygon("Hall", new Point3d(0, 0, 0), new Point3d(12, 0, 0), new Point3d(12, 8, 0), new Point3d(0, 8, 0));
		f.add(r);
		f.add(new Door("East", new Point3d(12, 3.5, 0), new Point3d(12, 4.5, 0), r, null));
		f.add(new Door("West", new Point3d(0, 3.5, 0), new Point3d(0, 4.5, 0), r, null));
		// At (9, 4) occ0 is 3 m from East and 9 m from West.
		md.agents.add(new EgressAgent("occ0", md.profiles.flatten(OccProfile.class).get(0), new OccLocation(r, new Point3d(9, 4, 0))));
		KB kb = SimDriver.importWorld(md, true, true);
		OccAgent a = kb.getAgents().get(0);
		a.setSelected(true);
		SimDriver sim = new SimDriver(kb);
		// Ten steps give the selected occupant a door choice for the table to show.
		for (int i = 0; i < 10; i++)
			sim.step();

		LocallyQuickestTable t = new LocallyQuickestTable(kb);
		t.initModel(null);
		Occupant occ = a.getOcc();
		t.update(List.of(occ));
		assertEquals(2, t.d_tableModel.getRowCount());
		// The table marks its chosen row through this client property.
		int best = (Integer) t.d_table.getClientProperty("HIGHLIGHTED_ROW");
		assertEquals("East", t.d_tableModel.getValueAt(best, 0).toString());
		assertEquals("West", t.d_tableModel.getValueAt(1 - best, 0).toString());
		// local distances from where occ0 last chose, on the hall's centre line: they add up to its length
		double east = Double.parseDouble((String) t.d_tableModel.getValueAt(best, 2));
		double west = Double.parseDouble((String) t.d_tableModel.getValueAt(1 - best, 2));
		assertTrue(east < west);
		// Both distances run along y = 4 from one point between exits 12 m apart, so they add up
		// to 12.
		assertEquals(12, east + west, 0.011);

		t.update(null);
		// With nothing selected the model keeps one empty row.
		assertEquals(1, t.d_tableModel.getRowCount());
		assertNull(t.d_tableModel.getValueAt(0, 0));
	}
}
