package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.IAgentBodyShape;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.PredefTag;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AiCore;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IProgressNote;
import inferno.geom.SeekCurve;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.inverse.InvSteerUtil;
import inferno.sim.steering.inverse.PassiveModeSteering;
import inferno.sim.steering.inverse.Senses;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.util.Pair;

/**
 * One occupant in the simulation. Each step it steers towards its current goal
 * ({@link #preMove}) and then walks over the mesh ({@link #update}): it stops at walls, does not
 * overlap others when collisions are handled, and at a door either walks through or joins the
 * door's {@link DoorQueue}, which later lets it through ({@link #exitQueue}). Its goals run in its
 * {@link AiCore}.
 */
public class OccAgent implements IAgent, Serializable {
	private static final long serialVersionUID = 1L;

	/** What a path filter is for: local steering, door-to-goal estimates, or the transient filter of a path. */
	public enum PathFilterType {
		LOCAL, DOOR_TO_GOAL, TRANSIENT
	}

	/** Seconds of movement history kept for average speeds. */
	private static final double SPEED_HISTORY = 10;

	private final Occupant d_occ;
	private final AiCore d_ai;
	private ISteeringBehavior d_steering;
	private SeekCurve d_seekCurve;
	private Steer d_lastSteer;
	private final Vector3d d_vel = new Vector3d();
	private boolean d_done, d_lost;
	private double d_dtModified;
	private final Map<String, Double> d_tags = new HashMap<>();

	// door queue state: the edge queued at and the triangle waited in
	private WingedEdge d_queueEdge;
	private Tri d_queueTri;

	// blocking and stuck state
	private OccAgent d_avoidOcc;
	private boolean d_blocked;
	private OccAgent d_blockedBy;
	private final Vector3d d_blockedDir = new Vector3d();
	private final ArrayDeque<double[]> d_moves = new ArrayDeque<>();
	private double d_totalDist;
	private final InvSteerUtil.SteerMeta d_steerMeta = new InvSteerUtil.SteerMeta();
	private final Senses.Memory d_senses = new Senses.Memory();
	private boolean d_selected;

	// locally quickest
	/** A fraction in [0, 1) drawn from the occupant's seed: its first re-evaluation of a door choice comes this fraction of the interval early, so occupants do not all re-evaluate at once. */
	public double d_realTimeModifier;

	// vehicles and assisted evacuation
	private AgentVehicle d_agentVehicle;
	private AssistedEvacClientAgent d_aeClient;
	private boolean d_steered, d_passiveTurn;
	private final Vector3d d_prevOrient = new Vector3d();

	/** The vehicle of a vehicle-bodied occupant (null before {@link #init} or without one). */
	public AgentVehicle getVehicle() {
		return d_agentVehicle;
	}

	/** The body of the occupant. */
	public IAgentBodyShape getShape() {
		return d_occ.bodyShape;
	}

	/** The client side of an occupant who needs assistance (present from {@link #init}). */
	public Optional<AssistedEvacClientAgent> getAssistedEvacClientModule() {
		return Optional.ofNullable(d_aeClient);
	}

	/** The steering in use, or null. */
	public ISteeringBehavior getSteeringBehavior() {
		return d_steering;
	}

	/** The step chosen by steering this time step, or null if it did not steer. */
	public Steer getUpdatePacket() {
		return d_steered ? d_lastSteer : null;
	}

	/** Whether the occupant is steering for a goal along a seek curve. */
	public boolean isBehaviorSeeking() {
		return d_steering != null && d_seekCurve != null && !d_occ.waiting;
	}

	/** The unit direction the occupant seeks in, or its facing without a seek curve. */
	public Vector3d getSeekDir() {
		Vector3d d = Senses.getSeekDir(this);
		return d != null ? d : new Vector3d(d_occ.orient);
	}

	/** Steers an attached assistant, once its client has chosen its move ({@link AssistedEvacClientAgent}). */
	public void preMovePassive(KB kb, double dt) {
		((PassiveModeSteering) d_steering).preMove(kb, this, dt);
		// The flag lets preMove past its check that passive occupants move only on this call.
		d_passiveTurn = true;
		preMove(kb, kb.getParams(), dt);
		d_passiveTurn = false;
	}

	/** Whether o is this occupant's client or assistant: they do not keep apart. */
	private boolean isPartner(OccAgent o) {
		return d_aeClient != null && d_aeClient.isPartner(o) || o.d_aeClient != null && o.d_aeClient.isPartner(this);
	}

	/** Whether the step is passive: an attached assistant follows its client wherever it goes. */
	private boolean isPassive() {
		return d_steering instanceof PassiveModeSteering;
	}

	/**
	 * The move a vehicle can make keeping its hull on the mesh: the step with its new facing, else
	 * turning part of the way (a half, a quarter, not at all) and moving forward along that facing,
	 * each as far as the hull stays on the mesh (a full, half, quarter, eighth step, or none).
	 */
	private Vector3d fitHull(KB kb, Vector3d step) {
		Vector3d want = new Vector3d(d_occ.orient);
		for (double f : new double[] { 1, 0.5, 0.25, 0 }) {
			Vector3d o = new Vector3d();
			o.interpolate(d_prevOrient, want, f);
			// A half turn towards the opposite facing interpolates to a zero vector. The old
			// facing's perpendicular is used instead, so normalize has a length.
			if (o.lengthSquared() < 1e-12)
				o.set(-d_prevOrient.y, d_prevOrient.x, 0);
			o.normalize();
			Vector3d s = new Vector3d(step);
			// A partial turn keeps only the forward part of the step along the new facing, never a
			// backward one.
			if (f < 1)
				s.scale(Math.max(0, step.dot(o)), o);
			// The step halves after each try and the fifth try is zero: a full, half, quarter,
			// eighth step, or none.
			for (int i = 0; i <= 4; i++, s.scale(i < 4 ? 0.5 : 0)) {
				Point3d p = new Point3d(d_occ.loc);
				p.add(s);
				if (hullOnMesh(kb, p, o)) {
					d_occ.orient.set(o);
					return s;
				}
			}
		}
		// When nothing fits, the vehicle keeps its old facing and stands.
		d_occ.orient.set(d_prevOrient);
		return new Vector3d();
	}

	/** Whether the vehicle's hull at p facing orient lies on the mesh (or beyond an exit). */
	private boolean hullOnMesh(KB kb, Point3d p, Vector3d orient) {
		Mesh m = kb.getMesh();
		Tri t = m.getTri(p);
		// The pivot must reach p unobstructed before the hull is tested around it.
		if (!m.isSegmentClear(d_occ.tri, d_occ.loc, p))
			return false;
		if (t == null) // the pivot leaves through an exit: the vehicle is out
			return true;
		Point3d[] hull = d_agentVehicle.getUpdatedPoints(p, orient);
		for (int i = 0; i < hull.length; i++) {
			Point3d q = hull[(i + 1) % hull.length];
			Tri th = m.getTri(hull[i]);
			// Every hull vertex must be reachable from the pivot. So must the hull edge from each
			// vertex that lies on the mesh to the next vertex.
			if (!m.isSegmentClear(t, p, hull[i]) || th != null && !m.isSegmentClear(th, hull[i], q))
				return false;
		}
		return true;
	}

	/**
	 * @param occ the occupant, its profile applied
	 * @param goals its behaviour's goals, in order
	 */
	public OccAgent(Occupant occ, List<IGoal> goals) {
		d_occ = occ;
		d_ai = new AiCore(goals);
		// The draw is seeded from the occupant, so repeated runs draw the same value.
		d_realTimeModifier = new java.util.Random(occ.rseed).nextDouble();
	}

	// ---- IAgent ---------------------------------------------------------------------------------

	@Override
	public boolean init(KB kb, Param param) {
		Mesh mesh = kb.getMesh();
		if (d_occ.tri == null)
			d_occ.tri = mesh.getTri(d_occ.loc);
		if (d_occ.tri == null)
			return false;
		d_occ.loc.z = d_occ.tri.zAt(d_occ.loc.x, d_occ.loc.y);
		d_occ.curNode = d_occ.tri.node;
		if (d_occ.vel == null)
			d_occ.vel = new Vector3d();
		d_dtModified = kb.getCurrentSimTime();
		if (Boolean.TRUE.equals(d_occ.requiresAssistance))
			d_aeClient = new AssistedEvacClientAgent(kb, this);
		if (d_occ.bodyShape instanceof PolygonShape) {
			d_prevOrient.set(d_occ.orient);
			d_agentVehicle = new AgentVehicle(kb, this);
			d_agentVehicle.init(kb, param);
		}
		d_ai.start(kb, this);
		return true;
	}

	@Override
	public void preMove(KB kb, Param param, double dt) {
		d_vel.set(0, 0, 0);
		d_blockedBy = null;
		d_steered = false;
		d_prevOrient.set(d_occ.orient);
		// The occupant stands when it is done, queued, or without steering. A passive occupant
		// also stands outside its preMovePassive turn, and so does a client that is not yet fully
		// occupied.
		if (d_done || isWaiting(kb) || d_steering == null || isPassive() && !d_passiveTurn
				|| d_aeClient != null && !d_aeClient.isFullyOccupied())
			return;
		if (!kb.getCycleBreaker().isCycleBreaker(this))
			d_steerMeta.tRaisedPriorityBegin = Double.NEGATIVE_INFINITY;
		else if (d_steerMeta.tRaisedPriorityBegin == Double.NEGATIVE_INFINITY)
			d_steerMeta.tRaisedPriorityBegin = kb.getCurrentSimTime();
		try {
			d_seekCurve = d_steering.generateSeekCurve(kb, this);
			d_lost = false;
		} catch (LostException e) {
			// A lost occupant stands, since its velocity stays zero from the reset above.
			d_lost = true;
			d_seekCurve = null;
			return;
		}
		// the winner of a blocked cycle steers as if the others in it were not there (they yield)
		Set<OccAgent> cycle = kb.getCycleBreaker().getCycleToBreak(this);
		// The intersection cast makes the lambda serializable along with the steer.
		d_lastSteer = d_steering.steer(kb, this, d_seekCurve, (Predicate<OccAgent> & Serializable) o -> !isPartner(o) && !cycle.contains(o));
		d_steered = true;
		d_occ.squeezeFactor = (float) d_lastSteer.squeeze;
		d_vel.set(d_lastSteer.vel);
		// Movement is planar. The height comes from the triangle in setLoc.
		d_vel.z = 0;
		if (d_lastSteer.orient != null && d_lastSteer.orient.lengthSquared() > 0)
			d_occ.orient.set(d_lastSteer.orient);
	}

	@Override
	public void update(KB kb, Param param, double dt) {
		if (d_done)
			return;
		if (d_agentVehicle != null)
			d_agentVehicle.preUpdate(kb, param, dt);
		double t = kb.getCurrentSimTime();
		Vector3d step = new Vector3d(d_vel);
		step.scale(dt);
		d_avoidOcc = null;
		d_blocked = false;
		Vector3d wanted = new Vector3d(step);
		if (param.handle_collisions && step.lengthSquared() == 0 && d_blockedBy != null) {
			// steering stood still for someone in the way: blocked by them, and maybe yields
			Vector3d want = new Vector3d(d_blockedDir);
			want.scale(0.5 * d_occ.maxVel * dt);
			step = blocked(kb, d_blockedBy, want, new Vector3d());
		} else if (param.handle_collisions && step.lengthSquared() > 0 && !isPassive())
			step = limitByOthers(kb, step);
		if (d_agentVehicle != null)
			step = fitHull(kb, step);
		Point3d before = new Point3d(d_occ.loc);
		if (step.lengthSquared() > 0 && !isWaiting(kb))
			walk(kb, step, t, dt, step.dot(wanted) <= 0);
		double moved = before.distance(d_occ.loc);
		if (moved > 0) {
			d_dtModified = t;
			d_occ.totalDistanceMeters += moved;
			d_totalDist += moved;
		}
		d_occ.vel.set(d_occ.loc.x - before.x, d_occ.loc.y - before.y, 0);
		// The velocity is the actual displacement per second, not the steered velocity. It is zero
		// when dt is zero.
		d_occ.vel.scale(dt > 0 ? 1 / dt : 0);
		// Each entry is the end time of the step and the total distance walked by then.
		d_moves.addLast(new double[] { t + dt, d_totalDist });
		// At least two entries always stay so an average can be taken. Older entries beyond
		// SPEED_HISTORY are dropped.
		while (d_moves.size() > 2 && d_moves.peekFirst()[0] < t + dt - SPEED_HISTORY)
			d_moves.removeFirst();
		// Positions are refreshed in the finder only when collisions are handled, the only case
		// that searches neighbours here.
		if (param.handle_collisions && !d_done && dt > 0)
			kb.getOccFinder().move(this);
		if (d_agentVehicle != null && !d_done)
			d_agentVehicle.postUpdate(kb, param, dt);
	}

	@Override
	public boolean isDone() {
		return d_done;
	}

	// ---- movement -------------------------------------------------------------------------------

	/**
	 * Cuts the step short where it would bring the body within the squeezed radii of another's, and
	 * records the occupant blocking it. The winner of a blocked cycle pushes past the others in the
	 * cycle; they step aside if they can.
	 */
	private Vector3d limitByOthers(KB kb, Vector3d step) {
		// One-element arrays carry the smallest fraction, and its occupant, out of the lambda.
		double[] s = { 1 };
		OccAgent[] by = { null };
		double reach = step.length() + 2 * getOccupantRadius() + 1;
		Set<OccAgent> cycle = kb.getCycleBreaker().getCycleToBreak(this);
		kb.getOccFinder().forEachNear(d_occ.loc, reach, o -> {
			// Cycle members are skipped so the cycle's winner pushes through. Partners and passive
			// occupants never limit the step.
			if (o == this || o.isDone() || cycle.contains(o) || isPartner(o) || o.isPassive())
				return;
			double f = allowedFraction(o, step);
			if (f < s[0]) {
				s[0] = f;
				by[0] = o;
			}
		});
		if (by[0] == null)
			return step;
		Vector3d res = new Vector3d(step);
		res.scale(s[0]);
		// A step cut below a tenth of its length counts as blocked.
		return s[0] < 0.1 ? blocked(kb, by[0], step, res) : res;
	}

	/**
	 * The occupant is blocked by o while wanting step: it records o, and steps aside (right, left) or
	 * back if it must yield (o breaks the cycle it is in); else it takes res.
	 */
	private Vector3d blocked(KB kb, OccAgent o, Vector3d step, Vector3d res) {
		d_avoidOcc = o;
		d_blocked = true;
		CycleBreaker cb = kb.getCycleBreaker();
		// The occupant yields only when o is the winner of a cycle it is in. It tries right, then
		// left, then back, each as long as the step.
		if (cb.getCycleToBreak(o).contains(this))
			for (Vector3d side : new Vector3d[] { new Vector3d(step.y, -step.x, 0), new Vector3d(-step.y, step.x, 0), new Vector3d(-step.x, -step.y, 0) })
				if (allAllow(kb, side))
					return side;
		return res;
	}

	/** Told by steering that it stands still because o is in its way heading dir. */
	public void setBlockedBy(OccAgent o, Vector3d dir) {
		d_blockedBy = o;
		d_blockedDir.set(dir);
	}

	private boolean allAllow(KB kb, Vector3d step) {
		boolean[] ok = { true };
		kb.getOccFinder().forEachNear(d_occ.loc, step.length() + 2 * getOccupantRadius() + 1, o -> {
			if (o != this && !o.isDone() && !isPartner(o) && !o.isPassive() && allowedFraction(o, step) < 1)
				ok[0] = false;
		});
		// A NaN step is never taken.
		return ok[0] && !Double.isNaN(step.x);
	}

	/** The fraction of step this body can take before coming within the squeezed radii of o's. */
	private double allowedFraction(OccAgent o, Vector3d step) {
		double r = (getOccupantRadius() * d_occ.minSqueezeFactor + o.getOccupantRadius() * o.d_occ.minSqueezeFactor);
		double px = o.d_occ.loc.x - d_occ.loc.x, py = o.d_occ.loc.y - d_occ.loc.y;
		// Bodies more than 1.5 m apart in height are on different levels and never limit each
		// other.
		if (Math.abs(o.d_occ.loc.z - d_occ.loc.z) > 1.5)
			return 1;
		// Solves |f·step − p| = r for f as a·f² + b·f + c = 0, with p the offset to o. Example: r
		// 0.5, p (2,0), step (2,0) give a 4, b −8, c 3.75, disc 4 and f 0.75, so the centre moves
		// 1.5 m and stops 0.5 m from o.
		double a = step.x * step.x + step.y * step.y, b = -2 * (step.x * px + step.y * py), c = px * px + py * py - r * r;
		if (c <= 0) // already within: only moving apart is allowed
			return b > 0 ? 1 : 0;
		double disc = b * b - 4 * a * c;
		// With no real root the path never comes within r. With b ≥ 0 the step does not head
		// towards o.
		if (disc <= 0 || b >= 0)
			return 1;
		double s = (-b - Math.sqrt(disc)) / (2 * a);
		// Stops a hair short of touching so the next step does not start inside the radii.
		return s >= 1 ? 1 : Math.max(0, s - 1e-6);
	}

	/**
	 * Walks the step over the mesh from the occupant's position: through internal edges, sliding
	 * along walls, through doors that do not queue, and stopping at a door that queues. A step aside
	 * (yielding) treats doors as walls.
	 */
	private void walk(KB kb, Vector3d step, double t, double dt, boolean aside) {
		Point3d a = new Point3d(d_occ.loc);
		Point3d b = new Point3d(a);
		b.add(step);
		// Walking is planar. z is set from the triangle when the occupant is placed.
		b.z = a.z;
		Tri tri = d_occ.tri;
		WingedEdge from = null;
		double total = step.length(), done = 0;
		// A step allows at most 64 crossings or wall slides. Past that, the occupant stays at the
		// last point reached.
		for (int n = 0; n < 64; n++) {
			if (tri.containsExact(b)) {
				setLoc(tri, b);
				return;
			}
			WingedEdge out = null;
			int outIx = -1;
			double tOut = -1;
			for (int i = 0; i < 3; i++) {
				WingedEdge e = tri.eu[i].wedge;
				Point3d u = tri.v[i].p, x = tri.v[(i + 1) % 3].p;
				// The edge just entered through is skipped, and so is any edge with b on its inner
				// side. The inside of a triangle is to the left of v[i]→v[i+1].
				if (e == from || Mesh.side(u, x, b) >= 0)
					continue;
				double[] st = intersect(a, b, u, x);
				// Of the edges crossed, the one farthest along a→b is where the segment leaves the
				// triangle. s may overshoot an edge's ends by 1e-9 so corners are not missed.
				if (st != null && st[1] >= -1e-9 && st[1] <= 1 + 1e-9 && st[0] > tOut) {
					out = e;
					outIx = i;
					tOut = st[0];
				}
			}
			// When no exit edge is found, the occupant stops where it is.
			if (out == null) {
				setLoc(tri, a);
				return;
			}
			Point3d hit = new Point3d();
			hit.interpolate(a, b, Math.max(0, Math.min(1, tOut)));
			done += a.distance(hit);
			Tri adj = out.getAdjTri(tri);
			Point3d u = tri.v[outIx].p, x = tri.v[(outIx + 1) % 3].p;
			if (out.isDoor() && !aside) {
				// The door is reached at the fraction of the step walked. A 1 m step that reaches
				// the door after 0.4 m with dt 0.25 gives t + 0.1.
				double tHit = t + dt * Math.min(1, total == 0 ? 0 : done / total);
				if (!crossDoor(kb, out, tri, adj, hit, u, x, tHit))
					return;
			} else if (adj == null || out.isDoor()) {
				// a wall: slide along it, just inside
				Vector3d w = new Vector3d(x.x - u.x, x.y - u.y, 0);
				w.normalize();
				Vector3d rest = new Vector3d(b.x - hit.x, b.y - hit.y, 0);
				// The rest of the step is projected onto the wall. Both ends of the slide are
				// nudged 1e-4 inside so the next pass starts within the triangle.
				Point3d in = inside(u, x, hit, 1e-4);
				a = in;
				b = new Point3d(in);
				b.scaleAdd(rest.dot(w), w, b);
				b = inside(u, x, b, 1e-4);
				// After a slide any edge, the wall included, can be an exit again.
				from = null;
				continue;
			}
			tri = adj;
			from = out;
			a = hit;
		}
		setLoc(tri, a);
	}

	/** p moved off the line u→x by d to its left (the inside of the triangle whose edge it is). */
	private static Point3d inside(Point3d u, Point3d x, Point3d p, double d) {
		// This is the left normal of u→x, scaled to length d.
		double nx = -(x.y - u.y), ny = x.x - u.x, l = Math.hypot(nx, ny);
		return new Point3d(p.x + nx / l * d, p.y + ny / l * d, p.z);
	}

	private void setLoc(Tri tri, Point3d p) {
		d_occ.tri = tri;
		d_occ.loc.set(p.x, p.y, tri.zAt(p.x, p.y));
		// While the occupant is queued, curNode stays the door node.
		if (!isWaiting(null))
			d_occ.curNode = tri.node;
	}

	/** Parameters (t on a→b, s on u→x) where the lines meet seen from above, or null if parallel. */
	private static double[] intersect(Point3d a, Point3d b, Point3d u, Point3d x) {
		double dx = b.x - a.x, dy = b.y - a.y, ex = x.x - u.x, ey = x.y - u.y;
		double den = dx * ey - dy * ex;
		// Nearly parallel lines count as not meeting.
		if (Math.abs(den) < 1e-15)
			return null;
		return new double[] { ((u.x - a.x) * ey - (u.y - a.y) * ex) / den, ((u.x - a.x) * dy - (u.y - a.y) * dx) / den };
	}

	/**
	 * At a door edge: joins its queue when it queues (the occupant then stands at the door), else
	 * walks through it. Returns whether the walk goes on into the next room.
	 */
	private boolean crossDoor(KB kb, WingedEdge e, Tri from, Tri adj, Point3d hit, Point3d u, Point3d x, double t) {
		ANode door = e.data.node;
		DoorQueue q = door.doorQueue;
		// A door edge with no triangle beyond it leads out of the model, so dest is null.
		ANode dest = adj == null ? null : adj.node;
		DoorDir dir = q.getDir(dest);
		if (q.isQueueable(kb, dir)) {
			// The occupant stands just inside the room it came from. The edge and triangle are
			// kept so exitQueue can place it across.
			setLoc(from, inside(u, x, hit, 1e-4));
			d_queueEdge = e;
			d_queueTri = from;
			door.enter(kb, this, q, t);
			q.enter(kb, this, t, dir);
			return false;
		}
		door.enter(kb, this, q, t);
		q.passThrough(kb, t, this, dir, true);
		if (d_steering != null)
			d_steering.doorCrossed(t, this, q);
		// The walk stops if passing through ended the occupant's run.
		return !d_done;
	}

	// ---- door queue protocol (called by DoorQueue) ----------------------------------------------

	/** Joins a door queue: the occupant waits in the door node until released. */
	public void enterQueue(DoorQueue q, DoorDir dir, double t) {
		d_occ.waiting = true;
		d_occ.doorQueue = new Pair<>(q, dir);
		d_occ.curNode = q.getNode();
	}

	/**
	 * Leaves a door queue into {@code dest} at time t: across the door (placed just beyond it), back
	 * where it came from, or out of the model when dest is null.
	 */
	public void exitQueue(KB kb, DoorQueue q, ANode dest, double t) {
		d_occ.waiting = false;
		d_occ.doorQueue = null;
		WingedEdge e = d_queueEdge;
		Tri from = d_queueTri;
		d_queueEdge = null;
		d_queueTri = null;
		// The occupant crosses when no triangle is remembered or when dest is not the room it
		// waited in. Otherwise it goes back.
		boolean across = from == null || from.node != dest;
		if (dest != null && e != null && across) {
			Tri adj = e.getAdjTri(from);
			// The shared edge is found in adj's own vertex order so inside() points into adj.
			int i = 0;
			while (adj.eu[i].wedge != e)
				i++;
			// waiting is already false, so setLoc would move curNode to the room beyond. The door
			// node is therefore saved and put back.
			ANode in = d_occ.curNode;
			setLoc(adj, inside(adj.v[i].p, adj.v[(i + 1) % 3].p, new Point3d(d_occ.loc), 1e-3));
			d_occ.curNode = in; // it enters dest through the door (counted there, expected no more)
		}
		if (across)
			q.passThrough(kb, t, this, q.getDir(dest), false);
		else
			moveToNode(kb, q, dest, t);
		if (dest != null && across && d_steering != null)
			d_steering.doorCrossed(t, this, q);
	}

	/** Puts the occupant in node at time t; a null node means it has left the model. */
	public void moveToNode(KB kb, DoorQueue q, ANode node, double t) {
		if (node == null) {
			exit(kb, t);
			return;
		}
		node.enter(kb, this, q, t);
		d_dtModified = kb.getCurrentSimTime();
	}

	/** The occupant leaves the model at time t. */
	private void exit(KB kb, double t) {
		if (d_agentVehicle != null)
			d_agentVehicle.abandon(kb, this);
		if (d_occ.curNode != null)
			d_occ.curNode.remove(this);
		d_occ.curNode = null;
		// Only leaving through exit sets the EXITED tag.
		kb.getPredefTag(PredefTag.EXITED).tag(this, t);
		d_done = true;
		d_occ.setDone();
		d_vel.set(0, 0, 0);
		d_occ.vel.set(0, 0, 0);
	}

	/** How many occupants the agent stands for at a door: its whole formation if it moves in one. */
	public int getFormationSize() {
		return d_occ.formationLeader == null ? 1 : d_occ.formationLeader.getFormation().size();
	}

	// ---- goals and steering ----------------------------------------------------------------------

	/** The occupant's behaviour runner. */
	public AiCore getAiCore() {
		return d_ai;
	}

	// groups
	/** The index of the goal being pursued. */
	public int getGoalIx() {
		return d_ai.getGoalIx();
	}

	/** The distance left along the occupant's path, or null without one. */
	public Double getRemainingDistance() {
		PathFollow pf = getPathFollow();
		return pf == null || pf.getPath() == null ? null : pf.getRemainingDistance(this, true);
	}

	/** Gives the occupant the steering of a new goal (null: it stands). */
	public void setSteeringBehavior(KB kb, ISteeringBehavior s) {
		d_steering = s;
		d_seekCurve = null;
		d_dtModified = kb.getCurrentSimTime();
	}

	/** Called when the last goal is complete: the occupant leaves if its profile says so, else stays put. */
	public void finishBehavior(KB kb) {
		d_steering = null;
		if (d_occ.removeWhenFinished) {
			if (d_agentVehicle != null)
				d_agentVehicle.abandon(kb, this);
			if (d_occ.curNode != null)
				d_occ.curNode.remove(this);
			// Removal here sets no EXITED tag, unlike exit.
			d_done = true;
			d_occ.setDone();
		}
	}

	/** The path the occupant follows, or null. */
	public PathFollow getPathFollow() {
		return d_steering == null ? null : d_steering.getPathFollow(this);
	}

	/** The curve the occupant seeks along this step, or null. */
	public IParametric3D getSeekCurve() {
		return d_seekCurve == null ? null : d_seekCurve.curve;
	}

	/** The last step chosen, or null. */
	public Steer getLastSteer() {
		return d_lastSteer;
	}

	/** Whether the planner found no way to the goal at the last step. */
	public boolean isLost() {
		return d_lost;
	}

	/** The time of the last change to the occupant's position or state. */
	public double dtModified() {
		return d_dtModified;
	}

	/** The filter of path steps this occupant may take: through triangles and edges the filters accept. Equal inputs give equal filters. */
	public Predicate<PathChange> generatePathFilter(KB kb, Predicate<Tri> triFilter, Predicate<WingedEdge> edgeFilter, PathFilterType type) {
		return PathFilters.filter(triFilter, edgeFilter);
	}

	// ---- tags and progress ----------------------------------------------------------------------

	/** Records that the tag called name was put on the occupant at t. */
	public void setTagTime(String name, double t) {
		d_tags.put(name, t);
	}

	/** When the tag called name was last put on the occupant; NaN if never. */
	public double getTagTime(String name) {
		return d_tags.getOrDefault(name, Double.NaN);
	}

	/** A note of how far the occupant has got: its goal and the distance left to it. */
	public IProgressNote getProgress(KB kb) {
		PathFollow pf = getPathFollow();
		return new Progress(d_ai.getGoalIx(), pf == null ? Double.POSITIVE_INFINITY : pf.getRemainingDistance(this, true), d_totalDist);
	}

	/** Progress: a later goal, a shorter way left, or (while queued or walking) more distance walked. */
	private static class Progress implements IProgressNote, Serializable {
		private static final long serialVersionUID = 1L;
		private final int d_goalIx;
		private final double d_left, d_walked;

		Progress(int goalIx, double left, double walked) {
			d_goalIx = goalIx;
			d_left = left;
			d_walked = walked;
		}

		@Override
		public boolean isMakingProgress(KB kb, Object src, IProgressNote old) {
			// old must be a Progress.
			Progress p = (Progress) old;
			// Progress needs 0.1 m less way left or 0.5 m more walked. Waiting in a queue always
			// counts.
			return d_goalIx > p.d_goalIx || d_left < p.d_left - 0.1 || d_walked > p.d_walked + 0.5 || ((OccAgent) src).isWaiting(kb);
		}
	}

	// ---- queries --------------------------------------------------------------------------------

	public Occupant getOcc() {
		return d_occ;
	}

	public String getName() {
		return d_occ.name;
	}

	// the occupants' time histories
	/** The occupant's id. */
	public int getId() {
		return d_occ.id;
	}

	/** Whether the occupant is still in the run (not done). */
	public boolean isActive() {
		return !isDone();
	}

	/** A copy of the occupant's position. */
	public Point3d getPos() {
		return new Point3d(d_occ.loc);
	}

	/** Where the occupant is on the mesh. */
	public TriPoint getLoc() {
		return new TriPoint(d_occ.tri, new Point3d(d_occ.loc));
	}

	/** The velocity chosen for this step. */
	public Vector3d getVel() {
		// Returns the live vector, not a copy.
		return d_vel;
	}

	/** The way the body faces. */
	public Vector3d getDirFacing() {
		// Returns the live vector, not a copy.
		return d_occ.orient;
	}

	/** Whether the occupant stands in a door queue. */
	public boolean isWaiting(KB kb) {
		return d_occ.waiting;
	}

	/** The body's radius. */
	public double getOccupantRadius() {
		return d_occ.bodyShape.getOccRadius();
	}

	/** The radius used to keep paths off walls. */
	public double getGeometryRadius() {
		return d_occ.bodyShape.getGeomRadius();
	}

	/** The occupant that blocked this one's last step, or null. */
	public OccAgent getAvoidOcc() {
		return d_avoidOcc;
	}

	/** Whether the occupant is blocked by another (see {@link #getAvoidOcc}). */
	public boolean isStuck(KB kb) {
		return d_blocked && d_avoidOcc != null;
	}

	/** The occupant's priority (lower is more important). */
	public double getPriority(KB kb) {
		return d_occ.priority;
	}

	/** Average speed over the last t seconds of movement. */
	public double getAverageSpeedAlongPath(KB kb, double t) {
		if (d_moves.size() < 2)
			return 0;
		double[] last = d_moves.peekLast();
		double[] first = d_moves.peekFirst();
		// first becomes the earliest entry no more than t before the last. Entries (9,0), (10,1),
		// (11,3) with t = 1 give (3−1)/1 = 2 m/s. A t beyond the kept 10 s covers only the kept
		// span.
		for (double[] m : d_moves)
			if (m[0] >= last[0] - t) {
				first = m;
				break;
			}
		double span = last[0] - first[0];
		return span <= 0 ? 0 : (last[1] - first[1]) / span;
	}

	/** The door the occupant's path heads for and the way it crosses it, or null (fuzzy is kept for callers; paths hold one target door). */
	public Pair<WingedEdge, DoorDir> getTargetDoor(boolean fuzzy) {
		PathFollow pf = getPathFollow();
		return pf == null || pf.getPath() == null ? null : pf.getPath().getTargetDoor();
	}

	/** The body others must not overlap. */
	public IAgentBodyShape getCollisionShape() {
		return d_occ.bodyShape;
	}

	/** The body against walls; squeezed to the least the profile allows when tight. */
	public IAgentBodyShape getGeomCollisionShape(KB kb, boolean safe, boolean tight) {
		return tight ? d_occ.bodyShape.adjust(d_occ.minSqueezeFactor) : d_occ.bodyShape;
	}

	/** The body's height (m). */
	public double getHeight() {
		return d_occ.bodyShape.getHeight();
	}

	/** Whether the occupant is picked out in the debug view (its steering then publishes debug values). */
	public boolean isSelected() {
		return d_selected;
	}

	/** Picks the occupant out in the debug view, or not. */
	public void setSelected(boolean selected) {
		d_selected = selected;
	}

	/** Whether the occupant moves with a vehicle (its body is a polygon). */
	public boolean hasVehicle() {
		// Judged from the body alone, so this is also true before init.
		return d_occ.bodyShape instanceof PolygonShape;
	}

	/** Whether the occupant moves slower than frac of its walking speed. */
	public boolean isSlow(KB kb, double speed, double frac) {
		return speed < frac * d_occ.maxVel;
	}

	/** Whether the occupant moves slower than a tenth of its walking speed. */
	public boolean isSlow(KB kb, double speed) {
		return isSlow(kb, speed, 0.1);
	}

	/** The acceleration the occupant speeds up with (m/s²). */
	public double getMaxStartAccel(KB kb) {
		return d_occ.maxVel * d_occ.accelFactor;
	}

	/** The deceleration the occupant stops with (m/s²). */
	public double getMaxStopAccel(KB kb) {
		// Stopping decelerates twice as hard as starting accelerates.
		return 2 * d_occ.maxVel * d_occ.accelFactor;
	}

	/** Time to go from speed v0 to v1 at acceleration a. */
	public static double calcSpeedupTime(double v0, double v1, double a) {
		// An a of zero gives infinity, or NaN when v0 equals v1.
		return Math.abs(v1 - v0) / a;
	}

	/** Time to stop from speed v at deceleration a. */
	public static double calcStopTime(double v, double a) {
		return v / a;
	}

	/** Distance to stop from speed v at deceleration a. */
	public static double calcStopDist(double v, double a) {
		// For example, 1.2 m/s at 2.4 m/s² stops in 0.3 m.
		return v * v / (2 * a);
	}

	/** The occupant's steering state. */
	public InvSteerUtil.SteerMeta getSteerMeta() {
		return d_steerMeta;
	}

	/** What the occupant remembers seeing of others. */
	public Senses.Memory getSensesMemory() {
		return d_senses;
	}

	// ---- speeds ---------------------------------------------------------------------------------

	/** The occupant's speed heading dir on its triangle, its room's density taken into account in SFPE mode. */
	public static double getMaxVel(KB kb, Occupant occ, Vector3d dir) {
		double density = 0;
		// Density counts only without reactive steering and outside door nodes.
		if (!kb.getParams().reactive_steering && occ.curNode != null && !occ.curNode.isDoor())
			density = occ.curNode.getDensity();
		return getMaxVel(kb, occ, density, dir);
	}

	/** The occupant's speed heading dir on its triangle at the given density (persons/m²). */
	public static double getMaxVel(KB kb, Occupant occ, double density, Vector3d dir) {
		Tri t = occ.tri;
		if (t == null || t.terrain == Tri.Terrain.OPEN)
			return KnownFuncs.getOpenSpeed(occ.maxVel, occ.walkOnMovingTerrain, occ.fundamental, t, density);
		SlopeSpeed ss = t.terrain == Tri.Terrain.STAIR ? occ.stairSpeed : occ.rampSpeed;
		// Without a direction, and on flat ground, the uphill fraction applies.
		boolean up = dir == null || isUphill(t, occ.loc, dir);
		return KnownFuncs.getSlopedSpeed(occ.maxVel, occ.walkOnMovingTerrain, up ? ss.fracUp : ss.fracDown,
				up ? ss.fundUp : ss.fundDown, t, density);
	}

	private static boolean isUphill(Tri t, Point3d p, Vector3d dir) {
		// Probes 0.1 m ahead along dir.
		return t.zAt(p.x + dir.x * 0.1, p.y + dir.y * 0.1) >= t.zAt(p.x, p.y);
	}
}
