package montecarlo;

import javax.vecmath.Point3d;

import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.Door;
import merlin.data.egress.geom.Room;
import merlin.io.MerlinIO;

/**
 * Writes the example model examples/two_rooms.pth: two 6 m x 5 m rooms joined by a 1 m door, an
 * exit door in the second room's far wall, two occupants at the top level and five in a sub-group.
 * Run with the output path as argument (default examples/two_rooms.pth).
 */
public class ExampleModel {
	/** The committed example. */
	public static final String PATH = "examples/two_rooms.pth";

	/** The example model. */
	public static MerlinData build() {
		MerlinData md = new MerlinData(true);
		Floor floor = md.floors.flatten(Floor.class).get(0);
		OccProfile prof = md.profiles.flatten(OccProfile.class).get(0);
		Room a = Room.fromPolygon("Room A", p(0, 0), p(6, 0), p(6, 5), p(0, 5));
		Room b = Room.fromPolygon("Room B", p(6, 0), p(12, 0), p(12, 5), p(6, 5));
		floor.add(a);
		floor.add(b);
		floor.add(new Door("Door AB", p(6, 2), p(6, 3), a, b));
		floor.add(new Door("Exit", p(12, 1.9), p(12, 3.1), b, null));
		md.agents.add(new EgressAgent("Occupant 1", prof, new OccLocation(a, p(1, 1))));
		md.agents.add(new EgressAgent("Occupant 2", prof, new OccLocation(b, p(11, 4))));
		Composite<?> staff = md.agents.newGroup("Staff");
		md.agents.addElement(staff);
		double[][] pts = { { 2, 2 }, { 3, 3 }, { 4, 1.5 }, { 8, 2 }, { 9, 3.5 } };
		for (int i = 0; i < pts.length; i++) {
			Room r = pts[i][0] < 6 ? a : b;
			staff.addElement(new EgressAgent("Staff " + (i + 1), prof, new OccLocation(r, p(pts[i][0], pts[i][1]))));
		}
		return md;
	}

	private static Point3d p(double x, double y) {
		return new Point3d(x, y, 0);
	}

	/** Writes the example. */
	public static void main(String[] args) throws Exception {
		MerlinIO.writeModel(args.length > 0 ? args[0] : PATH, build());
	}
}
