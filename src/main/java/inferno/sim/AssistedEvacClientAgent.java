package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.IAgentBodyShape;
import inferno.data2.PolygonShape;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.inverse.PassiveModeSteering;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The assisted-evacuation side of an occupant who needs help (a client): the places where its
 * assistants attach (a vehicle's handles, else one beside the client), which are reserved by and
 * taken by whom, and the formation they then move in. The client stands until every place is
 * taken; then it follows its own behaviour and its assistants follow it with
 * {@link PassiveModeSteering}.
 */
public class AssistedEvacClientAgent implements IFormationLeaderAgent, Serializable {
	private static final long serialVersionUID = 1L;

	/** The gap between a client's cylinder body and its assistant's place (m). */
	private static final double SIDE_GAP = 0.3;

	private final KB d_kb;
	private final OccAgent d_client;
	private OccAgent[] d_reserved, d_attached;

	/** The module of client, in the world kb. */
	public AssistedEvacClientAgent(KB kb, OccAgent client) {
		d_kb = kb;
		d_client = client;
	}

	/** The places about the client's pivot, x along its facing. */
	private List<Point3d> places() {
		IAgentBodyShape s = d_client.getOcc().bodyShape;
		if (s instanceof PolygonShape)
			return ((PolygonShape) s).vehicleBody.getStaticAttachedAgentsPositions();
		return List.of(new Point3d(0, -(s.getOccRadius() + SIDE_GAP), 0));
	}

	private OccAgent[] reserved() {
		if (d_reserved == null) {
			d_reserved = new OccAgent[places().size()];
			d_attached = new OccAgent[d_reserved.length];
		}
		return d_reserved;
	}

	/** Whether a place is not yet reserved. */
	public synchronized boolean hasFreePlace() {
		for (OccAgent a : reserved())
			if (a == null)
				return true;
		return false;
	}

	/** Reserves a free place for assistant; false if there is none. */
	public synchronized boolean reserve(OccAgent assistant) {
		OccAgent[] r = reserved();
		for (int i = 0; i < r.length; i++)
			if (r[i] == null) {
				r[i] = assistant;
				return true;
			}
		return false;
	}

	/** The assistant, at its place, attaches: it then follows the client passively. */
	public synchronized void attach(KB kb, OccAgent assistant) {
		int i = indexOf(reserved(), assistant);
		d_attached[i] = assistant;
		assistant.setSteeringBehavior(kb, new PassiveModeSteering(d_client));
		if (isFullyOccupied())
			for (OccAgent a : getFormation())
				a.getOcc().formationLeader = this;
	}

	/** The assistant leaves its place (reserved or taken); the formation breaks up. */
	public synchronized void release(OccAgent assistant) {
		int i = indexOf(reserved(), assistant);
		if (i < 0)
			return;
		for (OccAgent a : getFormation())
			a.getOcc().formationLeader = null;
		d_reserved[i] = null;
		d_attached[i] = null;
	}

	private static int indexOf(OccAgent[] as, OccAgent a) {
		for (int i = 0; i < as.length; i++)
			if (as[i] == a)
				return i;
		return -1;
	}

	/** Whether assistant has reserved or taken a place of this client. */
	public synchronized boolean isPartner(OccAgent assistant) {
		return indexOf(reserved(), assistant) >= 0;
	}

	/** Whether every place is taken. */
	public synchronized boolean isFullyOccupied() {
		reserved();
		for (OccAgent a : d_attached)
			if (a == null)
				return false;
		return true;
	}

	/** The number of assistants attached. */
	public synchronized int getAttachedAgentsCount() {
		reserved();
		int n = 0;
		for (OccAgent a : d_attached)
			if (a != null)
				n++;
		return n;
	}

	/** Whether the client no longer needs its assistants: it has left, or its behaviour is complete. */
	public boolean isServed() {
		return d_client.isDone() || d_client.getAiCore().getGoal() == null;
	}

	/**
	 * Where assistant's place is: about where the client will be after this step's move (its pivot
	 * plus its chosen velocity), turned to its facing, on the mesh; the client's own position when
	 * the place is off the mesh.
	 */
	public ITpSource getAttachedAgentsPos(OccAgent assistant) {
		int i = indexOf(reserved(), assistant);
		Point3d rel = places().get(Math.max(i, 0));
		Point3d c = d_client.getPos();
		c.scaleAdd(d_kb.getDt(), d_client.getVel(), c);
		Vector3d f = d_client.getDirFacing();
		double l = Math.hypot(f.x, f.y), cos = l == 0 ? 1 : f.x / l, sin = l == 0 ? 0 : f.y / l;
		Point3d p = new Point3d(c.x + cos * rel.x - sin * rel.y, c.y + sin * rel.x + cos * rel.y, c.z);
		Tri t = d_kb.getMesh().getTri(p);
		TriPoint tp = t != null ? new TriPoint(t, p) : d_client.getLoc();
		return new ITpSource.ConstTpSource(tp);
	}

	/** Steers the attached assistants after the client has chosen its move. */
	public void preMoveAssistedEvacClients(KB kb) {
		for (OccAgent a : getFormation())
			if (a != d_client && !a.isDone())
				a.preMovePassive(kb, kb.getDt());
	}

	// ---- IFormationLeaderAgent ------------------------------------------------------------------

	/** The client and its attached assistants. */
	@Override
	public synchronized List<OccAgent> getFormation() {
		reserved();
		List<OccAgent> res = new ArrayList<>();
		res.add(d_client);
		for (OccAgent a : d_attached)
			if (a != null)
				res.add(a);
		return res;
	}

	/** A client's formation keeps to the door flow rates. */
	@Override
	public boolean isFreePassDoor(DoorQueue q) {
		return false;
	}

	@Override
	public boolean isPartiallyInNodeFormation(ANode n) {
		for (OccAgent a : getFormation())
			if (a.getOcc().curNode == n)
				return true;
		return false;
	}
}
