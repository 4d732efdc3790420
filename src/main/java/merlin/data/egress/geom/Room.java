package merlin.data.egress.geom;

import javax.vecmath.Point3d;

import merlin.data.NamedObj;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;

/** A room: a walkable floor polygon, held as a one-face {@link Model} with its normal up. */
public class Room extends NamedObj implements IEgressComp {
	static final long serialVersionUID = 1L;

	/** What the floor is: level, a stair (with its steps' rise and run) or a ramp (sloped by its geometry). */
	public enum Terrain {
		LEVEL, STAIR, RAMP
	}

	private Model d_model;
	private Terrain d_terrain = Terrain.LEVEL;
	private double d_stairRise, d_stairRun;

	/** A room over the floor {@code model}. */
	public Room(String name, Model model) {
		super(name);
		d_model = model;
	}

	/** A room whose floor is the polygon through {@code pts} (at least 3, either winding). */
	public static Room fromPolygon(String name, Point3d... pts) {
		Model m = new Model();
		if (!m.addPolygonFace(0, new Plane3d(true, pts), pts)) {
			throw new IllegalArgumentException("Not a valid floor polygon for room " + name);
		}
		RoomUtil.ensureProperFaceOrient(m);
		return new Room(name, m);
	}

	/** The floor geometry. */
	public Model getModel() {
		return d_model;
	}

	/** The kind of floor (LEVEL for rooms saved before terrain existed). */
	public Terrain getTerrain() {
		return d_terrain == null ? Terrain.LEVEL : d_terrain;
	}

	/** A stair's step rise and run, m (0 unless a stair). */
	public double getStairRise() {
		return d_stairRise;
	}

	public double getStairRun() {
		return d_stairRun;
	}

	/** Makes the floor terrain; rise and run are a stair's steps (ignored otherwise). */
	public void setTerrain(Terrain terrain, double rise, double run) {
		d_terrain = terrain;
		d_stairRise = terrain == Terrain.STAIR ? rise : 0;
		d_stairRun = terrain == Terrain.STAIR ? run : 0;
		changedEvt();
	}

	@Override
	public AABox getBounds() {
		AABox box = new AABox();
		for (Face f : d_model.getFaces())
			for (FaceLoop loop : f.edgeLoops)
				for (EdgeUse eu : loop.edges)
					box.add(eu.v1().loc);
		return box;
	}

	@Override
	public void transform(TransformInfo info) {
		d_model.transform(TransformUtil.fromInfo(info), info.getMatrix());
		changedEvt();
	}

	@Override
	public Room clone() {
		Room r = (Room) super.clone();
		r.d_model = (Model) d_model.clone();
		return r;
	}
}
