/*
 * Runs the two-room example model through SimDriver step by step, with no Engine, and drives each
 * result writer the way the engine's loop does: a header, a frame at time 0, a frame each time the
 * clock passes the next whole output time, and a final frame at the end. Each test then reads the
 * written files back and checks their headers, counts and times against the KB's own statistics,
 * such as completion times, door usage and room occupancy. The occupant-history test runs twice,
 * once per writer mode, and requires both modes to give identical rows.
 */
package inferno.sim;

import static org.junit.Assert.*;

import inferno.data2.ANode;
import inferno.data2.PredefTag;
import inferno.data2.Region;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.ExitGoal;
import inferno.io.SerializedOutputStream;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.gui.Plot2dDlg;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import thunderheadeng.util.CSVLineParser;

/** The result files of a run of the example model, written as the engine's loop writes them. */
public class ResultWritersTest {
	/**
	 * Each test gets a fresh directory, and every output file is created in it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Splits each line on ", " with double-quote quoting; row 0 is the header row.
	 */
	private static List<List<String>> read(File f) throws Exception {
		List<List<String>> rows = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath()))
			rows.add(CSVLineParser.parse(line, ", ", "\""));
		return rows;
	}

	/**
	 * The rooms file holds each room's occupants per row, the doors file each door's crossings since
	 * the previous row (in all equal to the axis directions' sum, at the exit matching the exit times),
	 * and the plot window opens both; the occupants' summary holds their completion times, and the
	 * summary's room usage each room's occupants and last out.
	 */
	@Test
	public void roomAndDoorFilesHoldCountsAndCrossings() throws Exception {
		MerlinData md = MerlinIO.readModel("examples/two_rooms.pth", new MerlinOIS.DecisionMaker());
		// The two false flags turn reactive steering and collision handling off.
		KB kb = SimDriver.importWorld(md, false, false);
		SimDriver sim = new SimDriver(kb);
		File rf = tmp.newFile("m_rooms.csv"), df = tmp.newFile("m_doors.csv");
		PrintStream rs = Output.openTxtStream(new SerializedOutputStream(rf.getPath()));
		PrintStream ds = Output.openTxtStream(new SerializedOutputStream(df.getPath()));
		RoomUsageWriter rw = new RoomUsageWriter(kb);
		DoorUsageWriter dw = new DoorUsageWriter(kb);
		// A header followed by a frame at time 0 makes row 1 the starting state.
		rw.writeHeader(rs);
		dw.writeHeader(ds);
		rw.writeFrame(rs, 0);
		dw.writeFrame(ds, 0);
		// A row is written at the first step whose time reaches next, then next moves on by one
		// second.
		double next = 1;
		boolean finished = false;
		while (!finished) {
			sim.step();
			double t = kb.getCurrentSimTime();
			// The 120 s limit ends the run even if some occupant never finishes.
			finished = kb.getActiveAgents().isEmpty() || t > 120;
			if (t >= next) {
				rw.writeFrame(rs, t);
				dw.writeFrame(ds, t);
				next += 1;
			}
		}
		// The final frame records the end state even when a periodic row was just written.
		rw.writeFrame(rs, kb.getCurrentSimTime());
		dw.writeFrame(ds, kb.getCurrentSimTime());
		// Closing flushes the streams before the files are read back.
		Output.close(rs);
		Output.close(ds);

		int n = kb.getAgents().size();
		List<List<String>> rooms = read(rf), doors = read(df);
		assertEquals(Arrays.asList("time(s)", "Remaining (Total)", "Exited (Total)", "Room A", "Room B"), rooms.get(0));
		// At time 0 all n occupants remain and none have exited; "" + n turns the count into the
		// parsed text form.
		assertEquals(Arrays.asList("0.00", "" + n, "0"), rooms.get(1).subList(0, 3));
		List<String> last = rooms.get(rooms.size() - 1);
		// Columns 1 to 4 of the last row are remaining 0, exited n, and both rooms empty.
		assertEquals(Arrays.asList("0", "" + n, "0", "0"), last.subList(1, 5));
		// At the start the two room columns add up to n, so each occupant is counted in exactly
		// one room.
		int inRooms = Integer.parseInt(rooms.get(1).get(3)) + Integer.parseInt(rooms.get(1).get(4));
		assertEquals(n, inRooms);

		List<String> h = doors.get(0);
		int exit = h.indexOf("Exit"), ab = h.indexOf("Door AB");
		// The Exit group has eight columns: its crossings, four axis directions, Q, width and
		// boundary; Door AB's first five columns sit the same way from ab.
		assertEquals(Arrays.asList("Exit", "Exit X+", "Exit X-", "Exit Y+", "Exit Y-", "Exit Q", "Exit width (m)", "Exit boundary (m)"),
				h.subList(exit, exit + 8));
		int[] sums = new int[5];
		for (int r = 1; r < doors.size(); r++) {
			List<String> row = doors.get(r);
			// Both files were written together, so row r of each has the same time.
			assertEquals(rooms.get(r).get(0), row.get(0));
			// The window is (t0, t1], shifted by 0.005 to absorb the two-decimal printing; a
			// completion at 3.004 falls in the row printed "3.00". The first row starts at -1 so
			// that it takes in time 0.
			double t0 = r == 1 ? -1 : Double.parseDouble(doors.get(r - 1).get(0)), t1 = Double.parseDouble(row.get(0));
			long exited = kb.getAgents().stream().map(a -> kb.getOccStats().getCompletionTime(kb, a))
					.filter(t -> t > t0 + 0.005 && t <= t1 + 0.005).count();
			assertEquals(exited, Integer.parseInt(row.get(exit)));
			for (int k = 0; k < 5; k++)
				sums[k] += Integer.parseInt(row.get(ab + k));
			// Column exit + 6 is the exit width, printed as "1.20" in every row.
			assertEquals("1.20", row.get(exit + 6));
		}
		ANode doorAB = ModelImportTest.node(kb, "Door AB");
		// The rows sum to the door's total usage, so each row holds that interval's crossings and
		// not a running total.
		assertEquals(doorAB.getTotalUsage(), sums[0]);
		assertEquals("Room A to Room B is +x", Arrays.asList(sums[0], 0, 0, 0), Arrays.asList(sums[1], sums[2], sums[3], sums[4]));

		// The lookup always returns empty; loading the door file as flow rate and the room file as
		// counts only has to finish without throwing, and the window is disposed even if it fails.
		Plot2dDlg dlg = new Plot2dDlg(f -> Optional.empty());
		try {
			dlg.loadDataFile(df, dlg.getFlowRateMode(), Optional.empty());
			dlg.loadDataFile(rf, dlg.getCountMode(), Optional.empty());
		} finally {
			dlg.dispose();
		}

		File cf = tmp.newFile("m_occupants.csv");
		// The path must be set before open, which reads it from the params.
		kb.getParams().out_occ_cumulative = cf.getPath();
		PrintStream cs = OccDataCumulativeWriter.open(kb.getParams());
		OccDataCumulativeWriter.write(cs, kb, kb.getOccStats());
		OccDataCumulativeWriter.close(cs);
		List<List<String>> occs = read(cf);
		assertEquals(n + 1, occs.size());
		OccAgent a = kb.getAgents().get(3);
		// Agent 3 sits in row 4 because of the header row; column 2 is its completion time, with a
		// tolerance for print rounding.
		assertEquals(kb.getOccStats().getCompletionTime(kb, a), Double.parseDouble(occs.get(4).get(2)), 1e-3);
		double max = kb.getAgents().stream().mapToDouble(o -> o.getOcc().totalDistanceMeters).max().getAsDouble();
		assertEquals(max, kb.getOccStats().getTravelDistanceStats(kb).max, 0);

		// the summary's room usage: the occupants each room held, who left it last and when
		ANode roomA = ModelImportTest.node(kb, "Room A"), roomB = ModelImportTest.node(kb, "Room B");
		// Room A held 4 occupants over the run and Room B all n.
		assertEquals(Arrays.asList(4, n), Arrays.asList(roomA.getTotalUsage(), roomB.getTotalUsage()));
		assertEquals(0, roomB.getTimeFirstPersonEntered(), 0);
		double lastExit = kb.getAgents().stream().mapToDouble(o -> kb.getOccStats().getCompletionTime(kb, o)).max().getAsDouble();
		// Room A empties before Room B, and Room B's last exit is no later than the last
		// completion time.
		assertTrue(roomA.getTimeLastPersonExited() < roomB.getTimeLastPersonExited());
		assertTrue(roomB.getTimeLastPersonExited() <= lastExit);
		assertNotNull(roomB.getNameLastPersonExited());
	}

	/**
	 * The measurement-region file has its three header rows and a row per output time; over a region
	 * covering a whole room the Voronoi density is the room's occupants over its area.
	 */
	@Test
	public void measurementRegionRows() throws Exception {
		MerlinData md = MerlinIO.readModel("examples/two_rooms.pth", new MerlinOIS.DecisionMaker());
		// The region's footprint is 6 m by 5 m = 30 m², the divisor used at 182.
		md.regions.add(new MeasurementRegionObj("Bzone", new Point3d(6, 0, 0), new Point3d(12, 5, 2)));
		KB kb = SimDriver.importWorld(md, true, true);
		SimDriver sim = new SimDriver(kb);
		Param p = kb.getParams();
		// The writer appends "_measurement-regions.csv" to this base.
		p.out_snapshot_base = new File(tmp.getRoot(), "m").getPath();
		// Seek speed adds the SeekVelocity column.
		p.measurement_region_seekspeed = true;
		DensityWriter dw = new DensityWriter(p);
		for (Region r : kb.getDensityRegions())
			dw.addRegion(r.name, r.area, null);
		Set<ANode> nodes = new HashSet<>();
		// The writer fills in the nodes it needs, and their density fields are refreshed before
		// each frame.
		dw.getNodes(kb, nodes);
		dw.open();
		dw.writeHeader();
		ANode roomB = ModelImportTest.node(kb, "Room B");
		List<Integer> inB = new ArrayList<>();
		// There are six frames 40 steps apart; the check at 181 expects those 40 steps to advance
		// the clock by one second.
		for (int k = 0; k < 6; k++) {
			nodes.forEach(n -> n.updateDensityField(kb));
			dw.writeFrame(kb, kb.getCurrentSimTime());
			inB.add(roomB.getNumOccupants());
			for (int i = 0; i < 40; i++)
				sim.step();
		}
		dw.close();
		List<String> lines = Files.readAllLines(new File(p.out_snapshot_base + "_measurement-regions.csv").toPath());
		// The file holds three header rows and then six frame rows.
		assertEquals(3 + 6, lines.size());
		// Spaces are stripped so the comparison ignores separator spacing.
		assertEquals("\"Time\",\"Bzone\",\"Bzone\",\"Bzone\",\"Bzone\",", lines.get(0).replace(" ", ""));
		assertEquals("\"Time\",\"Density\",\"Velocity\",\"SeekVelocity\",\"Count\",", lines.get(1).replace(" ", ""));
		for (int k = 0; k < 6; k++) {
			String[] c = lines.get(3 + k).split(",");
			assertEquals(k * 1.0, Double.parseDouble(c[0]), 1e-9);
			// Density is the count over 30 m²; for example, 3 occupants give 0.1, within 0.006.
			assertEquals(inB.get(k) / 30.0, Double.parseDouble(c[1]), 0.006);
		}
		// The first frame counts 3 occupants at velocity 0, and by the third frame the velocity
		// exceeds 0.3.
		assertEquals(3, Integer.parseInt(lines.get(3).split(",")[4].trim()));
		assertEquals(0, Double.parseDouble(lines.get(3).split(",")[2]), 0);
		assertTrue(Double.parseDouble(lines.get(5).split(",")[2]) > 0.3);
	}

	/**
	 * The occupants' time histories, in one file or a file each, have their two header rows and a row
	 * per output time for each occupant asked for until the first after it exits (active 0, tagged).
	 */
	@Test
	public void occupantFilesHaveHeadersAndRows() throws Exception {
		// Occupant 0's rows from the single-file pass, compared in the multi-file pass.
		List<String> single = null;
		// The single-file mode runs first, then one file per occupant, each on a freshly imported
		// KB.
		for (boolean one : new boolean[] { true, false }) {
			KB kb = SimDriver.importWorld(MerlinIO.readModel("examples/two_rooms.pth", new MerlinOIS.DecisionMaker()), false, false);
			for (OccAgent a : kb.getAgents())
				a.getOcc().outputTimeHistory = a.getId() < 2 ? 1 : 0;
			OccAgent a1 = kb.getAgents().get(1);
			// Occupant 1 first changes its tag to REPORT_REFUGE_REACHED and then exits.
			a1.getOcc().behavior = new BehaviorSim("tagged", List.of(new ChangeTagGoal(kb.getPredefTag(PredefTag.REPORT_REFUGE_REACHED)),
					new ExitGoal(null)));
			Param p = kb.getParams();
			p.out_occ_detailed = new File(tmp.getRoot(), "m_occupants.csv").getPath();
			// {id} becomes the five-digit id, an underscore and the name; id 1 gives 00001_
			// followed by the name.
			p.out_occ_individual = new File(tmp.getRoot(), "occ/m_{id}.csv").getPath();
			IOccDataWriter w = one ? new OccDataWriterSingle(kb) : new OccDataWriterMultiple(kb);
			SimDriver sim = new SimDriver(kb);
			w.open(p);
			w.writeHeader();
			// The flag is false for the first and final frames and true for the periodic ones.
			w.writeFrame(0, false);
			// Every written time is recorded so the row counts can be checked.
			List<Double> frames = new ArrayList<>(List.of(0.0));
			for (double next = 1; !kb.getActiveAgents().isEmpty();) {
				sim.step();
				if (kb.getCurrentSimTime() >= next) {
					w.writeFrame(kb.getCurrentSimTime(), true);
					frames.add(kb.getCurrentSimTime());
					next += 1;
				}
			}
			w.writeFrame(kb.getCurrentSimTime(), false);
			frames.add(kb.getCurrentSimTime());
			w.close();
			for (int id = 0; id < 2; id++) {
				OccAgent a = kb.getAgents().get(id);
				List<String> lines = Files.readAllLines(new File(one ? p.out_occ_detailed : p.out_occ_individual.replace("{id}", String.format("%05d_%s", id, a.getName()))).toPath());
				assertEquals("\"t\",\"id\",\"name\",\"active\",\"x\",\"y\",\"z\",\"v\",\"distance\",\"location\",\"terrain type\",\"EXITED\",\"REPORT_REFUGE_REACHED\"", lines.get(0));
				assertEquals("\"s\",\"\",\"\",\"\",\"m\",\"m\",\"m\",\"m/s\",\"m\",\"\",\"\",\"\",\"\"", lines.get(1));
				List<String> rows = new ArrayList<>();
				// Only rows whose id column matches are kept, since the single file interleaves
				// both occupants.
				for (String l : lines.subList(2, lines.size()))
					if (l.split(",")[1].equals("" + id))
						rows.add(l);
				double te = kb.getOccStats().getCompletionTime(kb, a);
				// The occupant appears in each frame before its exit plus the first one after; an
				// exit at 3.2 with frames 0, 1, 2, 3, 4 gives 5 rows.
				assertEquals(frames.stream().filter(f -> f < te).count() + 1, rows.size());
				assertTrue(rows.get(0), rows.get(0).startsWith("0.000000," + id + ",\"" + a.getName() + "\",1,"));
				// The last row shows active 0 and an empty location in "Open" terrain, with 1 and
				// 0 in the last two columns.
				assertTrue(rows.get(rows.size() - 1), rows.get(rows.size() - 1).matches(".*,0,.*,\"\",\"Open\",1,0"));
				// Occupant 0's rows must match across the two modes.
				if (one && id == 0)
					single = rows;
				else if (id == 0)
					assertEquals(single, rows);
			}
		}
	}
}
