/*
 * Holds a vehicle's editable settings (name, height, footprint polygon, agent attachment
 * positions, pivot and a lateral flag) in one PropertySet, and turns them into rotated, placed
 * point sets. setName and both setProperty forms end in one setter that stores the value and fires
 * a change event for that property. clone and getRestoreObj make snapshots with their own property
 * set, and restoreFrom swaps such a set back in. Geometry methods copy the stored points, rotate
 * them about the shape origin, then add the target location. Static defaults describe wheelchair
 * and bed footprints centred on the origin.
 */
package merlin.data.egress.agents;

import inferno.geom.Inter;
import inferno.sim.VehicleBody;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IRestorable;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;

public class VehicleShape extends AMerlinObj implements Serializable, ICompElement, IRestorable {
	private static final long serialVersionUID = -425533861258326633L;

	public enum AnimType {
		NORMAL, WHEELCHAIR, BED;
	}

	/**
	 * The only per-instance state. Cloning, restoring and every getter and setter go through it.
	 */
	private PropertySet d_props = new PropertySet();
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}

/*
 *****************************************************
 *****  				PROPERTIES						*****
 *****************************************************
*/

	@Override
	public String getName() {
		return getProperty(VehicleShape.PROP_NAME);
	}

	@Override
	public void setName(String name) {
		setProperty(PROP_NAME, name);
	}


	private static double widthWC = 0.76;
	private static double lengthWC = 1.32;
	private static double fullLengthWC = 1.72;
	/**
	 * A 1.32 by 0.76 rectangle gives corners (-0.66,-0.38), (0.66,-0.38), (0.66,0.38) and
	 * (-0.66,0.38).
	 */
	private static Point3d[] pointsWheelchair = generateRectangle(lengthWC, widthWC);					// CCW
	private static IPolygon polygonWheelchair = new NGon(pointsWheelchair);
	private static Point3d[] attachedAgentsPositionsWheelchair;
	static {
		// fullLengthWC/2 - 0.15 = 0.71, so the single attached agent stands at x = -0.71, 0.05
		// behind the rear edge at -0.66.
		Point3d p1 = new Point3d(-(fullLengthWC/2-0.15), 0, 0); // the origin of the coordinate of the shape is at the center of the polygon
		attachedAgentsPositionsWheelchair = new Point3d[] {p1};
	}

	private static double widthB = 1.0;
	private static double lengthB = 2.15;
	private static double fullLengthB = lengthB+0.6;
	private static Point3d[] pointsBed = generateRectangle(lengthB, widthB);				// CCW
	private static IPolygon polygonBed = new NGon(pointsBed);
	private static Point3d[] attachedAgentsPositionsBed;
	static {
		Point3d p2 = new Point3d(-(fullLengthB/2-0.15), 0, 0); // the origin of the coordinate of the shape is at the center of the polygon
		// fullLengthB is 2.75, so the two agents stand at x = ±1.225, each 0.15 beyond the bed
		// ends at ±1.075.
		Point3d p3 = new Point3d(fullLengthB/2-0.15, 0, 0); // the origin of the coordinate of the shape is at the center of the polygon
		attachedAgentsPositionsBed = new Point3d[] {p2, p3};
	}

	public static final VehicleShape NONE = null;
	public static final Prop<String> PROP_NAME = new Prop<>("VehicleShape.NAME", "");
	public static final Prop<String> PROP_DESC = new Prop<>("VehicleShape.DESC", "");
	public static final Prop<UnitDouble> PROP_HEIGHT = new Prop<>("VehicleShape.HEIGHT", new UnitDouble(1.0, SI.METER));
	public static final Prop<AnimType> PROP_ANIM_TYPE = new Prop<>("VehicleShape.ANIM_TYPE", AnimType.NORMAL);
	public static final Prop<UnitPoint3D> PROP_OCCAVATAR_OFFSET = new Prop<>("VehicleShape.OCCAVATAR_OFFSET", new UnitPoint3D(0.0, 0.0, 0.0, SI.METER));
	public static final Prop<IAvatar> PROP_MODEL = new Prop<>("VehicleShape.MODEL", null);
	/**
	 * Static fields initialise in source order, so the polygons and position arrays must be
	 * declared above these Props; moved below, the defaults would be null.
	 */
	public static Prop<IPolygon> PROP_POINTS_DEFAULT_WHEELCHAIR = new Prop<>("VehicleShape.POINTS_DEFAULT_WHEELCHAIR", polygonWheelchair);
	public static Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR = new Prop<>("VehicleShape.ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR", attachedAgentsPositionsWheelchair);
	public static Prop<IPolygon> PROP_POINTS_DEFAULT_BED_TWO_NURSES = new Prop<>("VehicleShape.POINTS_DEFAULT_BED_TWO_NURSES", polygonBed);
	public static Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_BED_TWO_NURSES = new Prop<>("VehicleShape.ATTACHED_AGENTS_POSITIONS_DEFAULT_BED_TWO_NURSES", attachedAgentsPositionsBed);
	public static Prop<IPolygon> PROP_POINTS = new Prop<>("VehicleShape.POINTS", polygonWheelchair);
	public static Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS = new Prop<>("VehicleShape.ATTACHED_AGENTS_POSITIONS", attachedAgentsPositionsWheelchair);
	public static Prop<Point3d> PROP_PIVOT = new Prop<>("VehicleShape.PIVOT", new Point3d(0, 0, 0));
	public static Prop<Boolean> PROP_ALLOW_LATERAL = new Prop<>("VehicleShape.ALLOW_LATERAL", false);   // can people be attached to both sides of the vehicle?


	/**
	 * Insertion-ordered, and holds six of the Props. Description, animation type, model, offset
	 * and the preset defaults are not listed. getPropTypes ignores options and returns this same
	 * shared set.
	 */
	public static final Set<Object> PROP_TYPES;
	static {
		PROP_TYPES = new LinkedHashSet<>();
		PROP_TYPES.add(PROP_NAME);
		PROP_TYPES.add(PROP_HEIGHT);
		PROP_TYPES.add(PROP_POINTS);
		PROP_TYPES.add(PROP_ATTACHED_AGENTS_POSITIONS);
		PROP_TYPES.add(PROP_PIVOT);
		PROP_TYPES.add(PROP_ALLOW_LATERAL);
	}
	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		// Arguments that are not a Prop are silently ignored. The cast is unchecked, so a value of
		// the wrong type is not caught here.
		if (property instanceof Prop) setProperty((Prop<T>)property, value);
	}
	public <T> void setProperty(Prop<T> prop, T value) {
		d_props.set(prop, value);
		changedEvt(prop);
	}
	@Override
	public Object getProperty(Object property) {
		if (property instanceof Prop) return getProperty((Prop<?>)property);
		return NOT_SUPPORTED;
	}
	public <T> T getProperty(Prop<T> prop) {
		return d_props.get(prop);
	}


	@Override
	public VehicleShape clone() {
		// super.clone copies fields shallowly, so the property set is cloned separately to keep
		// edits on the copy off the original.
		VehicleShape clone = (VehicleShape)super.clone();
		clone.d_props = d_props.clone();
		return clone;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof VehicleShape)) return;
		VehicleShape vs = (VehicleShape)obj;
		// Takes the snapshot's property set by reference, so afterwards this object and the
		// snapshot share one set.
		d_props = vs.d_props;
		changedEvt();
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	public static enum ShapeType {
		POLYGON,
		CYLINDER;
	}

	/***
	 * Generate the points that represent the pivot centered body shape
	 * at the desired location and rotated at the desired angle
	 *
	 * @param loc - the absolute position of the desired pivot position
	 * @param angle - the direction in which the pivot is facing (ccw)
	 * @return the array of points that represent the pivot centered body shape, at the desired location and rotation
	 */
	public Point3d[] getBodyPoints(Point3d loc, double angle) {
		// Rotates about the origin and then shifts to loc, so loc becomes the pivot's world
		// position.
		Point3d[] bodyShapePoints = PolyUtil.getLoop(getProperty(VehicleShape.PROP_POINTS), 0, false);
		return getPoints(loc, angle, bodyShapePoints);
	}

	public Point3d[] getBodyPoints(double angle) {
		Point3d[] bodyShapePoints = getBodyPoints();
		return getPoints(angle, bodyShapePoints);
	}

	public Point3d[] getBodyPoints() {
		return PolyUtil.getLoop(getProperty(VehicleShape.PROP_POINTS), 0, false);
	}

	/***
	 * @param loc - the position of the desired pivot position
	 * @param angle - the direction in which the pivot is facing (ccw, radians)
	 * @return the array of points that represent the absolute positions of the attached
	 * 			locations array, at the desired location and rotation
	 */
	public Point3d[] getAttachedPositions(Point3d loc, double angle) {
		Point3d[] attachedPositions = getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS);
		return getPoints(loc, angle, attachedPositions);
	}

	public Point3d[] getAttachedPositions(double angle) {
		Point3d[] attachedPositions = getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS);
		return getPoints(angle, attachedPositions);
	}

	private static Point3d[] getPoints(Point3d loc, double angle, Point3d[] points) {
		// Rotation comes before translation. Translating first would swing the points around the
		// world origin instead of the shape's pivot.
		Point3d[] pointsOnFace = getPoints(angle, points);

		for (int i=0; i<pointsOnFace.length; i++) {
			pointsOnFace[i].add(loc);
		}
		return pointsOnFace;
	}

	private static Point3d[] getPoints(double angleRad, Point3d[] points) {
		Point3d origin = new Point3d(0, 0, 0);
		Point3d[] pointsOnFace = new Point3d[points.length];
		for (int i=0; i<points.length; i++) {
			// Each point is copied before the in-place rotation, so the stored arrays, including
			// the shared static defaults, are never changed.
			pointsOnFace[i] = new Point3d(points[i]);
			Inter.rotateTuple2D(pointsOnFace[i], angleRad, origin);
		}
		return pointsOnFace;
	}

	public Point3d[] getOuterPoints(Point3d loc, double angle) {
		Point3d[] pointsOnFace = this.getBodyPoints(loc, angle);
		Point3d[] attachedAgentsPositions = this.getAttachedPositions(loc, angle);
		// Body and attached points are built with the same loc and angle, so they line up.
		return VehicleBody.calcOuterPoints(pointsOnFace, Arrays.asList(attachedAgentsPositions));
	}

	public static Point3d[] get3dPoints(Point3d[] points, double height) {
		// Output has twice the input length. The first half holds the input objects themselves,
		// not copies, and index i + n is point i raised by height; 4 points at height 1 give 8,
		// with ret[5] above ret[1].
		Point3d[] ret = new Point3d[points.length * 2];

		for (int i=0; i<points.length; i++) {
			ret[i] = points[i];
			ret[i + points.length] = new Point3d(points[i].x, points[i].y, points[i].z + height);
		}
		return ret;
	}

	/***
	 * Private methods
	 */
	@SuppressWarnings("unused")
	private static Point3d[] translatePoints(Point3d[] points, Point3d byNeg) {
		Point3d[] translated = new Point3d[points.length];
		for (int i=0; i<points.length; i++) {
			Point3d p = new Point3d(points[i]);
			p.sub(byNeg);
			translated[i] = p;
		}
		return translated;
	}

	/**
	 * Length runs along x and width along y, centred on the origin. Corners go from (-x,-y)
	 * through (+x,-y) and (+x,+y) to (-x,+y), counter-clockwise with y pointing up.
	 */
	private static Point3d[] generateRectangle(double length, double width) {
		Point3d[] points = new Point3d[4];
		int i=0;
		points[i++] = new Point3d(-length/2.0, -width/2.0, 0);
		points[i++] = new Point3d(length/2.0, -width/2.0, 0);
		points[i++] = new Point3d(length/2.0, width/2.0, 0);
		points[i++] = new Point3d(-length/2.0, width/2.0, 0);
		return points;
	}
}
