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

	private Model d_model;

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
	public void restoreFrom(Object obj) {
		d_model = (Model) ((Room) obj).d_model.clone();
		super.restoreFrom(obj);
	}

	@Override
	public Room clone() {
		Room r = (Room) super.clone();
		r.d_model = (Model) d_model.clone();
		return r;
	}
}
