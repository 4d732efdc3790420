package merlin.actions;

import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.Room;
import merlin.geom.GeomUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;

/**
 * Places occupants at random points on the floors of given rooms, each body wholly on the floor
 * and clear of the others. Points are drawn with the generator's {@link Random} only, so a seed
 * repeats a placement. Where random tries leave bodies too close, a relaxation pushes them apart
 * at {@link #PUSH_SPEED} for up to maxIter steps of dt.
 */
public class OccGenerator {
	/** The speed, in m/s, at which the relaxation moves crowded occupants apart. */
	public static final double PUSH_SPEED = 1.0;

	private final MerlinData d_md;
	private final Random d_rng;
	private final List<Spot> d_spots = new ArrayList<>();
	private final Set<Model> d_models = Collections.newSetFromMap(new IdentityHashMap<>());
	private final double d_diam;
	private final double d_step;
	private final int d_maxIter;
	private final IntConsumer d_progress;
	private final BooleanSupplier d_cancel;
	private double d_totalArea;

	/** One face of a room's floor, in its local 2D coordinates. */
	private static class Spot {
		final Room room;
		final Area area;
		final double size;
		final Matrix4d l2w;
		final Matrix4d w2l;

		Spot(Room room, Face face) {
			this.room = room;
			area = GeomUtil.toArea(face);
			size = areaOf(area);
			l2w = Util.getLocalToWorldXform(face.plane);
			w2l = Util.getWorldToLocalXform(face.plane);
		}
	}

	/**
	 * A generator over the floors of {@code rooms} (models of rooms in {@code md}).
	 * @param maxDiam the body width kept clear around each occupant
	 * @param dt the time step of the relaxation
	 * @param maxIter random tries per occupant, and relaxation steps
	 * @param progress told the number of occupants placed so far, or null
	 * @param cancel stops the generation when it answers true, or null
	 */
	public OccGenerator(MerlinData md, Random rng, Collection<Model> rooms, UnitDouble maxDiam, UnitDouble dt,
		int maxIter, IntConsumer progress, BooleanSupplier cancel) {
		d_md = md;
		d_rng = rng;
		d_diam = maxDiam.get(SI.METER);
		d_step = PUSH_SPEED * dt.get(SI.SECOND);
		d_maxIter = maxIter;
		d_progress = progress;
		d_cancel = cancel;
		d_models.addAll(rooms);
		for (Room r : md.floors.flatten(Room.class)) {
			if (d_models.contains(r.getModel())) {
				for (Face f : r.getModel().getFaces()) {
					Spot s = new Spot(r, f);
					d_spots.add(s);
					d_totalArea += s.size;
				}
			}
		}
	}

	/** The widest body the profiles (or the default profile, if none) can produce. */
	public static UnitDouble getMaxDiam(Collection<OccProfile> profiles) {
		double w = profiles.isEmpty() ? OccProfile.PROP_SHOULDER_WIDTH.defVal.getMax().get(SI.METER) : 0;
		for (OccProfile p : profiles) {
			w = Math.max(w, p.get(OccProfile.PROP_SHOULDER_WIDTH).getMax().get(SI.METER));
		}
		return new UnitDouble(w, SI.METER);
	}

	/**
	 * Moves the first {@code count} of {@code occs} (in model order) to random points in the rooms,
	 * with a new orientation seed each. Bodies keep {@code spacing} half body widths between centres
	 * (2: a body width), from each other and from the occupants left in those rooms.
	 * @param attempts how many times to start the placement over before giving up
	 * @return false, leaving the occupants untouched, if they could not all be placed
	 */
	public boolean generate(int count, int attempts, int spacing, Collection<EgressAgent> occs) {
		if (count > occs.size()) {
			throw new IllegalArgumentException(count + " occupants asked for, " + occs.size() + " given");
		}
		Set<EgressAgent> given = new LinkedHashSet<>(occs);
		List<EgressAgent> movers = new ArrayList<>();
		List<Point3d> fixed = new ArrayList<>();
		for (EgressAgent ea : d_md.agents.flatten(EgressAgent.class)) {
			if (given.remove(ea)) {
				movers.add(ea);
			}
			else if (d_models.contains(ea.getRoom().getModel())) {
				fixed.add(ea.getLocInfo().getPoint());
			}
		}
		movers.addAll(given);
		movers = movers.subList(0, count);
		if (d_spots.isEmpty() || d_totalArea <= 0) {
			return count == 0;
		}
		double sep = spacing * d_diam / 2;
		for (int a = 0; a < attempts; a++) {
			int[] spotOf = new int[count];
			List<Point3d> placed = new ArrayList<>();
			boolean crowded = false;
			for (int i = 0; i < count; i++) {
				if (d_cancel != null && d_cancel.getAsBoolean()) {
					return false;
				}
				Point3d best = null;
				double bestClear = -1;
				for (int t = 0; t < d_maxIter && bestClear < sep; t++) {
					int s = pickSpot();
					Point3d p = drawPoint(d_spots.get(s));
					if (p == null) {
						continue;
					}
					double clear = clearance(p, fixed, placed);
					if (clear > bestClear) {
						best = p;
						bestClear = clear;
						spotOf[i] = s;
					}
				}
				if (best == null) {
					return false;
				}
				crowded |= bestClear < sep;
				placed.add(best);
				if (d_progress != null) {
					d_progress.accept(i + 1);
				}
			}
			if (!crowded || relax(placed, spotOf, fixed, sep)) {
				for (int i = 0; i < count; i++) {
					movers.get(i).setLocation(new OccLocation(d_spots.get(spotOf[i]).room, placed.get(i)));
					movers.get(i).setOrientSeed(d_rng.nextLong());
				}
				return true;
			}
		}
		return false;
	}

	/** Pushes crowded bodies apart, each step at most one push length; true once all are clear. */
	private boolean relax(List<Point3d> placed, int[] spotOf, List<Point3d> fixed, double sep) {
		for (int it = 0; it < d_maxIter; it++) {
			boolean clear = true;
			for (int i = 0; i < placed.size(); i++) {
				Point3d p = placed.get(i);
				Vector3d push = new Vector3d();
				List<Point3d> others = new ArrayList<>(fixed);
				others.addAll(placed);
				for (Point3d q : others) {
					double d = p.distance(q);
					if (q != p && d < sep) {
						Vector3d away = new Vector3d(p);
						away.sub(q);
						if (away.length() < 1e-9) {
							away.set(d_rng.nextDouble() - 0.5, d_rng.nextDouble() - 0.5, 0);
						}
						away.normalize();
						away.scale(sep - d);
						push.add(away);
					}
				}
				if (push.length() > 1e-9) {
					clear = false;
					push.scale(Math.min(1, d_step / push.length()));
					Spot s = d_spots.get(spotOf[i]);
					Point3d np = new Point3d(p);
					np.add(push);
					s.w2l.transform(np);
					Point3d moved = onFloor(s, np.x, np.y);
					if (moved != null) {
						placed.set(i, moved);
					}
				}
			}
			if (clear) {
				return true;
			}
		}
		return false;
	}

	/** The smallest distance from {@code p} to the other points. */
	private static double clearance(Point3d p, List<Point3d> fixed, List<Point3d> placed) {
		double c = Double.MAX_VALUE;
		for (Point3d q : fixed) {
			c = Math.min(c, p.distance(q));
		}
		for (Point3d q : placed) {
			c = Math.min(c, p.distance(q));
		}
		return c;
	}

	private int pickSpot() {
		double x = d_rng.nextDouble() * d_totalArea;
		for (int i = 0; i < d_spots.size() - 1; i++) {
			x -= d_spots.get(i).size;
			if (x < 0) {
				return i;
			}
		}
		return d_spots.size() - 1;
	}

	/** A uniform random point of the face's bounds, in world coordinates, or null if the body would not fit there. */
	private Point3d drawPoint(Spot s) {
		Rectangle2D b = s.area.getBounds2D();
		return onFloor(s, b.getX() + d_rng.nextDouble() * b.getWidth(), b.getY() + d_rng.nextDouble() * b.getHeight());
	}

	/** The world point of local (x, y), or null unless a body centred there lies wholly on the face. */
	private Point3d onFloor(Spot s, double x, double y) {
		double r = d_diam / 2;
		Area disc = new Area(new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r));
		disc.subtract(s.area);
		if (!disc.isEmpty()) {
			return null;
		}
		Point3d p = new Point3d(x, y, 0);
		s.l2w.transform(p);
		return p;
	}

	/** The area enclosed by a shape, holes taken out. */
	static double areaOf(Area a) {
		double sum = 0, x0 = 0, y0 = 0, px = 0, py = 0;
		double[] c = new double[6];
		for (PathIterator it = a.getPathIterator(null, 1e-4); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				x0 = px = c[0];
				y0 = py = c[1];
			}
			else {
				double x = type == PathIterator.SEG_CLOSE ? x0 : c[0];
				double y = type == PathIterator.SEG_CLOSE ? y0 : c[1];
				sum += px * y - x * py;
				px = x;
				py = y;
			}
		}
		return Math.abs(sum / 2);
	}
}
