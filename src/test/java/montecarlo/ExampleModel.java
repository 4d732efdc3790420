package montecarlo;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import merlin.data.Composite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.Door;
import merlin.data.egress.geom.Room;
import merlin.data.image.BGImage;
import merlin.io.MerlinIO;

import thunderheadeng.image.ArrayImage;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;

/**
 * Writes the example model examples/two_rooms.pth: two 6 m x 5 m rooms joined by a 1 m door, an
 * exit door in the second room's far wall, two occupants at the top level and five in a sub-group;
 * and what the editor's file commands act on (see addViewsAndImports).
 * Run with the output path as argument (default examples/two_rooms.pth).
 */
public class ExampleModel {
	/** The committed example. */
	public static final String PATH = "examples/two_rooms.pth";

	/** The example model. */
	public static MerlinData build() {
		// Relies on MerlinData(true) already holding at least one floor and one profile.
		MerlinData md = new MerlinData(true);
		Floor floor = md.floors.flatten(Floor.class).get(0);
		OccProfile prof = md.profiles.flatten(OccProfile.class).get(0);
		Room a = Room.fromPolygon("Room A", p(0, 0), p(6, 0), p(6, 5), p(0, 5));
		Room b = Room.fromPolygon("Room B", p(6, 0), p(12, 0), p(12, 5), p(6, 5));
		floor.add(a);
		floor.add(b);
		// A 1 m door from y 2 to 3 on the shared wall at x = 6.
		floor.add(new Door("Door AB", p(6, 2), p(6, 3), a, b));
		// A 1.2 m exit on Room B's far wall with no second room; the tests expect isExit to be
		// true.
		floor.add(new Door("Exit", p(12, 1.9), p(12, 3.1), b, null));
		md.agents.add(new EgressAgent("Occupant 1", prof, new OccLocation(a, p(1, 1))));
		md.agents.add(new EgressAgent("Occupant 2", prof, new OccLocation(b, p(11, 4))));
		Composite<?> staff = md.agents.newGroup("Staff");
		md.agents.addElement(staff);
		// Points with x below 6 go to Room A, so three staff are in Room A and two in Room B.
		double[][] pts = { { 2, 2 }, { 3, 3 }, { 4, 1.5 }, { 8, 2 }, { 9, 3.5 } };
		for (int i = 0; i < pts.length; i++) {
			Room r = pts[i][0] < 6 ? a : b;
			staff.addElement(new EgressAgent("Staff " + (i + 1), prof, new OccLocation(r, p(pts[i][0], pts[i][1]))));
		}
		addViewsAndImports(md);
		return md;
	}

	/**
	 * Two more floors (above and below, added out of height order), cameras (one a security
	 * camera), a camera tour of three key frames, an imported box and a background image.
	 */
	private static void addViewsAndImports(MerlinData md) {
		// Floors at 3 m and then -3 m are added deliberately out of height order.
		md.floors.add(new Floor("Floor 3.0 m", new UnitDouble(3, SI.METER)));
		md.floors.add(new Floor("Basement", new UnitDouble(-3, SI.METER)));
		md.cameras.add(new Camera("Overview", view(p(6, -8), p(6, 2.5), 0.8)));
		Camera security = new Camera("Security 1", view(p(0, 0), p(6, 5), 1.0));
		security.set(Camera.PROP_SECURITY, true);
		md.cameras.add(security);
		CameraTour tour = new CameraTour("Walkthrough");
		tour.set(CameraTour.TSTART, new UnitDouble(10, SI.SECOND));
		tour.set(CameraTour.LOOP, true);
		double[][] eyes = { { 1, 2.5 }, { 6, 2.5 }, { 11, 2.5 } };
		for (int i = 0; i < eyes.length; i++)
			tour.add(new CameraTourKeyFrame("Key " + (i + 1), view(p(eyes[i][0], eyes[i][1]), p(eyes[i][0] + 1, eyes[i][1]), 1.0),
					new UnitDouble(4 * i, SI.SECOND), new UnitDouble(i == 1 ? 2 : 0, SI.SECOND)));
		md.cameras.add(tour);
		Point3d[] box = new Point3d[8];
		for (int i = 0; i < 8; i++)
			box[i] = new Point3d(2 + (i & 1), 3 + (i >> 1 & 1) * 0.5, (i >> 2) * 0.75);
		// 12 triangles, two for each of the box's six faces.
		int[] tris = { 0, 2, 1, 1, 2, 3, 4, 5, 6, 5, 7, 6, 0, 1, 4, 1, 5, 4, 2, 6, 3, 3, 6, 7, 0, 4, 2, 2, 4, 6, 1, 3, 5, 3, 7, 5 };
		md.sceneGeom.add(new ImportedGeom("Desk", new DisplayGeom(box, tris)));
		int[] argb = new int[16 * 8];
		for (int i = 0; i < argb.length; i++)
			argb[i] = 0xff000000 | (i % 16) * 16 << 16 | (i / 16) * 32 << 8;
		Matrix4d place = new Matrix4d();
		place.setIdentity();
		// Scales x by 12 and y by 5, matching the 12 m x 5 m extent of the two rooms.
		place.setElement(0, 0, 12);
		place.setElement(1, 1, 5);
		md.sceneGeom.add(new BGImage("Floor plan", new ArrayImage(16, 8, argb), place, 0.5f));
	}

	private static CameraRecord view(Point3d eye, Point3d target, double zoom) {
		CameraRecord cr = new CameraRecord();
		// Eye height is 1.7 m, looking at a point 1.0 m high.
		cr.loc = new Point3d(eye.x, eye.y, 1.7);
		cr.ref = new Point3d(target.x, target.y, 1.0);
		cr.up = new Vector3d(0, 0, 1);
		cr.zoom = zoom;
		cr.frustum = new PerspectiveCamera.FrustumRecord(Math.toRadians(60));
		return cr;
	}

	private static Point3d p(double x, double y) {
		return new Point3d(x, y, 0);
	}

	/** Writes the example. */
	public static void main(String[] args) throws Exception {
		MerlinIO.writeModel(args.length > 0 ? args[0] : PATH, build());
	}
}
