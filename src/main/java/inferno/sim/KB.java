package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.IProps;
import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.Props;
import inferno.data2.Region;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.sim.path.Estimate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.mtproc.ThreadPool;

/**
 * The simulator's knowledge base: the world (navigation mesh and its room and door nodes) and the agents in it.
 */
public class KB implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Mesh d_mesh;
	private final List<ANode> d_nodes;
	private final List<OccAgent> d_agents;
	private final List<Region> d_regions;

	/**
	 * Field initializers run before this body, so the door queues are built with the default
	 * Param. A later setParams does not rebuild them.
	 */
	public KB(Mesh mesh, List<ANode> nodes, List<OccAgent> agents, List<Region> regions) {
		d_mesh = mesh;
		d_nodes = nodes;
		d_agents = agents;
		initDoorQueues();
		d_regions = regions;
	}

	// ---- elevators and occupant sources ----------------------------------------------------------

	private final ElevatorModel d_elevatorModel = new ElevatorModel();
	private final List<OccSource> d_occSources = new ArrayList<>();

	/** The elevators. */
	public ElevatorModel getElevatorModel() {
		return d_elevatorModel;
	}

	/** The occupant sources. */
	public List<OccSource> getOccSources() {
		return d_occSources;
	}

	/** The sources still to add occupants. */
	public List<OccSource> getActiveOccSources() {
		List<OccSource> res = new ArrayList<>();
		// Builds a new list on each call, so callers may change it without affecting the sources.
		for (OccSource s : d_occSources)
			if (!s.isFinished())
				res.add(s);
		return res;
	}

	/** Whether every source has added all its occupants. */
	public boolean checkOccSourcesFinished() {
		return getActiveOccSources().isEmpty();
	}

	// locally quickest: door-to-goal estimates and door queue estimates, debug switches

	/** Whether planners print their door choices (system property {@code inferno.debug_paths}). */
	public static final boolean DEBUG_PATHS = Boolean.getBoolean("inferno.debug_paths");
	/** Whether steering prints what it does (system property {@code inferno.debug_steering}). */
	public static final boolean DEBUG_STEERING = Boolean.getBoolean("inferno.debug_steering");

	private Estimate d_pathEstimates;

	/** The distance and door queue estimates of the world (made on first use). */
	public synchronized Estimate getPathEstimates() {
		// Built lazily. The method is synchronized so that concurrent first callers share one
		// Estimate.
		if (d_pathEstimates == null)
			d_pathEstimates = new Estimate(this);
		return d_pathEstimates;
	}

	public Mesh getMesh() {
		return d_mesh;
	}

	/** Rooms and doors. */
	public List<ANode> getNodes() {
		return d_nodes;
	}

	public List<ANode> getDoorNodes() {
		List<ANode> res = new ArrayList<>();
		for (ANode n : d_nodes)
			if (n.isDoor())
				res.add(n);
		return res;
	}

	/** The measurement regions. */
	public List<Region> getDensityRegions() {
		return d_regions;
	}

	/** Every agent, indexed by id. */
	public List<OccAgent> getAgents() {
		return d_agents;
	}

	// what the run loop, its outputs and the debug view use
	private final List<OccAgent> d_removed = new ArrayList<>();
	private final List<CameraAgent> d_cameras = new ArrayList<>();
	private final NavigableMap<Double, EngineOp> d_events = new TreeMap<>();
	private final List<String> d_scripts = new ArrayList<>();
	private final ThreadPool d_threadPool = new ThreadPool();
	private final OccStats d_occStats = new OccStats();
	private final OccEnvData d_occEnvData = new OccEnvData();

	/** Every agent the run has had, finished and removed ones too, by id. */
	public List<OccAgent> getAllAgentsEver() {
		// Removed agents and live agents are in separate lists, so the merged list is sorted to
		// get id order.
		List<OccAgent> res = new ArrayList<>(d_removed);
		res.addAll(d_agents);
		res.sort(Comparator.comparingInt(a -> a.getOcc().id));
		return res;
	}

	/** The occupants of every agent the run has had, by id. */
	public List<Occupant> getOccs() {
		List<Occupant> res = new ArrayList<>();
		for (OccAgent a : getAllAgentsEver())
			res.add(a.getOcc());
		return res;
	}

	/** Takes finished agents out of the agent list (they stay among all agents ever). */
	public void pruneFinishedAgents() {
		// Removal goes through the iterator so that the loop over d_agents stays valid.
		for (Iterator<OccAgent> it = d_agents.iterator(); it.hasNext();) {
			OccAgent a = it.next();
			if (a.isDone()) {
				it.remove();
				d_removed.add(a);
			}
		}
	}

	/** Takes agents that could not start (off the mesh) out of the run; they count as not completed. */
	public void invalidateAgents(Set<OccAgent> agents) {
		for (OccAgent a : agents) {
			// Only agents still in the list go to d_removed, so none is recorded twice. The
			// message is printed either way.
			if (d_agents.remove(a))
				d_removed.add(a);
			d_params.out.println("Occupant \"" + a.getName() + "\" is not on the navigation mesh and is left out.");
		}
	}

	/**
	 * The occupants among occs whose bodies overlap another's (seen from above, on the same level), and
	 * with offMesh those not on the navigation mesh.
	 */
	public List<Occupant> getInvalidOccs(Collection<Occupant> occs, boolean offMesh) {
		// Checks every pair, so the cost grows with the square of the count. An occupant is
		// reported once, at its first overlap.
		List<Occupant> list = new ArrayList<>(occs), res = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			Occupant a = list.get(i);
			// An off-mesh occupant is reported without running the pair checks.
			boolean bad = offMesh && d_mesh.getTri(a.loc) == null;
			for (int j = 0; j < list.size() && !bad; j++) {
				Occupant b = list.get(j);
				double dx = a.loc.x - b.loc.x, dy = a.loc.y - b.loc.y;
				double r = a.bodyShape.getOccRadius() + b.bodyShape.getOccRadius();
				// Heights less than 1 m apart count as the same level. Bodies that only touch, at
				// distance exactly r, do not overlap.
				bad = i != j && Math.abs(a.loc.z - b.loc.z) < 1 && dx * dx + dy * dy < r * r;
			}
			if (bad)
				res.add(a);
		}
		return res;
	}

	/** Whether the world is whole: every triangle in a node, every agent's occupant on the mesh. */
	public boolean isValid() {
		// A triangle without a node would leave occupants on it without a room or door.
		for (Tri t : d_mesh.getTris())
			if (t.node == null)
				return false;
		for (OccAgent a : d_agents)
			if (!a.isDone() && a.getOcc().tri == null)
				return false;
		return true;
	}

	/** The camera tours moving through the run. */
	public List<CameraAgent> getCameraAgents() {
		return d_cameras;
	}

	/** Operations due at a simulation time (script events), by time; the engine takes them out when due. */
	public NavigableMap<Double, EngineOp> getEvents() {
		return d_events;
	}

	/** The model's scripts, run at the start. */
	public List<String> getScripts() {
		return d_scripts;
	}

	/** The worker threads of the engine's multithreaded steps. */
	public ThreadPool getThreadPool() {
		return d_threadPool;
	}

	/** The occupants' statistics for the summary. */
	public OccStats getOccStats() {
		return d_occStats;
	}

	/** What the occupants' surroundings hold at their locations. */
	public OccEnvData getOccEnvData() {
		return d_occEnvData;
	}

	// the occupants' time histories
	private final FdsOutputData d_fdsOutputData = new FdsOutputData(0);

	/** The fire results the environment comes from (none: they end at 0). */
	public FdsOutputData getFdsOutputData() {
		return d_fdsOutputData;
	}

	/** The tags occupants get by where they get to: out of an exit, into a refuge (the simulator's own). */
	public List<Tag> getRoomTags() {
		List<Tag> res = new ArrayList<>();
		for (PredefTag p : PredefTag.values())
			res.add(getPredefTag(p));
		return res;
	}

	/** Every tag the run's occupants may get: the room tags and those their behaviours put on. */
	public List<Tag> getTags() {
		// The LinkedHashSet drops duplicate tags and keeps the room tags first.
		Set<Tag> res = new LinkedHashSet<>(getRoomTags());
		for (OccAgent a : getAllAgentsEver())
			if (a.getOcc().behavior != null)
				for (ChangeTagGoal g : a.getOcc().behavior.deepFlatten(ChangeTagGoal.class))
					res.addAll(g.tags);
		return new ArrayList<>(res);
	}

	/** Replaces where debug values go (a {@code NullProps} throws them away). */
	public void setProps(IProps props) {
		d_props = props;
	}

	/** Forgets what was worked out for the last step only (the occupant counts per node). */
	public synchronized void clearPerTimeStepCaches() {
		// A null cache forces countOccupants to recount on its next call.
		d_counts = null;
	}

	/** Whether any door limits its flow (queues occupants). */
	public boolean hasQueueingDoors() {
		return !getQueuingDoors().isEmpty();
	}

	/** The doors that limit their flow in at least one direction. */
	public List<ANode> getQueuingDoors() {
		List<ANode> res = new ArrayList<>();
		for (ANode n : getDoorNodes())
			if (n.doorQueue != null && (n.doorQueue.isQueueable(this, DoorDir.POSITIVE) || n.doorQueue.isQueueable(this, DoorDir.NEGATIVE)))
				res.add(n);
		return res;
	}

	/**
	 * Shrinks the mesh's internal edges away from walls for every body size in the run before the first
	 * step; radii within maxErr of one done already are taken as that size.
	 */
	public void trimMeshes(double maxErr) {
		List<Double> done = new ArrayList<>();
		for (OccAgent a : d_agents) {
			double r = a.getGeometryRadius();
			// Each new radius is compared with the ones already trimmed. For example, with maxErr
			// 0.01, radii 0.200 and 0.205 trim once, using 0.200.
			if (done.stream().noneMatch(d -> Math.abs(d - r) < maxErr)) {
				d_mesh.getShortenedEdges(r);
				done.add(r);
			}
		}
	}

	// assisted evacuation
	private final List<AssistedEvacTeam> d_aeTeams = new ArrayList<>();

	/** The assisted-evacuation teams (filled by the import). */
	public List<AssistedEvacTeam> getAssistedEvacTeams() {
		return d_aeTeams;
	}

	// ---- simulation state -------------------------------------------------------------------------

	private Param d_params = new Param();
	private double d_t, d_dt;
	private final CycleBreaker d_cycleBreaker = new CycleBreaker();
	private final OccFinder d_occFinder = new OccFinder();
	private IProps d_props = new Props();
	/**
	 * Transient and null after loading a snapshot, so the counts are rebuilt on first use. The NaN
	 * time never equals d_t, so the first call always counts.
	 */
	private transient Map<ANode, Integer> d_counts;
	private double d_tCounts = Double.NaN;

	// groups
	private final List<OccGroup> d_groups = new ArrayList<>();
	private final List<OccGroupType> d_groupTypes = new ArrayList<>();
	/**
	 * Transient: the executor is not saved and is created again on first use after loading.
	 */
	private transient ExecutorService d_groupExecutor;

	/** The occupant groups (groups formed by a type are added as they form). */
	public List<OccGroup> getOccupantGroups() {
		return d_groups;
	}

	/** The templates groups are formed by. */
	public List<OccGroupType> getOccupantGroupTypes() {
		return d_groupTypes;
	}

	/** The agent with the given id (in the run or removed from it), or null. */
	public OccAgent getAgent(int id) {
		// This is a fast path for while ids still match list positions. After pruning they shift,
		// and the scan below finds the agent.
		if (id < d_agents.size() && d_agents.get(id).getOcc().id == id)
			return d_agents.get(id);
		for (OccAgent a : getAllAgentsEver())
			if (a.getOcc().id == id)
				return a;
		return null;
	}

	/** Threads (daemons, made as needed) the group members' reachability checks run on. */
	public synchronized ExecutorService getGroupExecutorWorker() {
		if (d_groupExecutor == null)
			d_groupExecutor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "groups");
				t.setDaemon(true);
				return t;
			});
		return d_groupExecutor;
	}

	/** The run settings (the same object the engine was given). */
	public Param getParams() {
		return d_params;
	}

	public void setParams(Param p) {
		d_params = p;
	}

	/** The simulation time (s). */
	public double getCurrentSimTime() {
		return d_t;
	}

	public void setCurrentSimTime(double t) {
		d_t = t;
	}

	/** The time step (s). */
	public double getDt() {
		return d_dt;
	}

	public void setDt(double dt) {
		d_dt = dt;
	}

	/** Where debug values go. */
	public IProps getProps() {
		return d_props;
	}

	/** The flow rate of doors without their own: unlimited in steering mode, the SFPE rate from the door's width in SFPE mode. */
	public IDoorFlowrate getDefaultFlowrate() {
		return d_params.reactive_steering ? UNLIMITED_FLOWRATE : SFPE_FLOWRATE;
	}

	private static final IDoorFlowrate UNLIMITED_FLOWRATE = new IDoorFlowrate.Fixed(Double.POSITIVE_INFINITY);
	private static final IDoorFlowrate SFPE_FLOWRATE = new IDoorFlowrate.SpecificFlow(IDoorFlowrate.SFPE_SPECIFIC_FLOW);

	/** Lets each door queue release everyone it can this step. */
	public void updateDoors(double dt) {
		// A door's queue is updated repeatedly until it reports it has nothing more to release
		// this step.
		for (ANode n : d_nodes)
			if (n.doorQueue != null)
				while (!n.doorQueue.updateQueue(this, dt))
					;
	}

	/** The tag the simulator puts on occupants for p. */
	public Tag getPredefTag(PredefTag p) {
		return p.tag();
	}

	/** Resolves occupants blocking each other in cycles. */
	public CycleBreaker getCycleBreaker() {
		return d_cycleBreaker;
	}

	/** Finds occupants near a point. */
	public OccFinder getOccFinder() {
		return d_occFinder;
	}

	/** Files the agents' current positions in the occupant finder. */
	public void updateOccFinder(double dt) {
		d_occFinder.update(d_agents);
	}

	/** The agents still in the simulation. */
	public List<OccAgent> getActiveAgents() {
		List<OccAgent> res = new ArrayList<>();
		for (OccAgent a : d_agents)
			if (!a.isDone())
				res.add(a);
		return res;
	}

	/**
	 * Hands each active agent whose body's bounding box lies in (or, unless insideOnly, reaches into)
	 * the test region to result.
	 */
	public void findOccs(ITest<AABox> test, boolean insideOnly, IResult<OccAgent> result) {
		java.util.function.Consumer<OccAgent> c = a -> {
			if (a.isDone())
				return;
			Point3d p = a.getOcc().loc;
			double r = a.getCollisionShape().getEnclosingRadius();
			// The box spans the enclosing radius in x and y and runs from the floor at loc.z up to
			// the agent's height.
			Containment ct = test.test(new AABox(new Point3d(p.x - r, p.y - r, p.z), new Point3d(p.x + r, p.y + r, p.z + a.getHeight())));
			if (ct == Containment.INSIDE || !insideOnly && ct == Containment.INTERSECTING)
				result.mark(a, ct);
		};
		if (test instanceof OccLocator.Cyl) {
			OccLocator.Cyl cyl = (OccLocator.Cyl) test;
			// The finder files agents by position while bodies reach beyond it. The extra 1 m
			// keeps agents whose body reaches into the cylinder among the candidates.
			forEachNear(cyl.c, Math.sqrt(cyl.r2) + 1, c);
		} else
			d_agents.forEach(c);
	}

	/** Hands the agents that may be within r of p (seen from above) to c: from the occupant finder when collisions keep it up to date, else all. */
	public void forEachNear(Point3d p, double r, java.util.function.Consumer<OccAgent> c) {
		// The finder is only kept up to date when collisions are handled, so otherwise every agent
		// is handed over.
		if (d_params.handle_collisions)
			d_occFinder.forEachNear(p, r, c);
		else
			d_agents.forEach(c);
	}

	/** The number of active occupants in node n (counted once per step). */
	public synchronized int countOccupants(ANode n) {
		// The counts are rebuilt when the time has moved on or the cache was cleared. The method
		// is synchronized because callers may run on several threads.
		if (d_counts == null || d_tCounts != d_t) {
			d_counts = new HashMap<>();
			for (OccAgent a : d_agents)
				if (!a.isDone() && a.getOcc().curNode != null)
					d_counts.merge(a.getOcc().curNode, a.getVehicle() != null ? a.getVehicle().getCorrespondingOccCount() : 1, Integer::sum);
			d_tCounts = d_t;
		}
		return d_counts.getOrDefault(n, 0);
	}

	/** Width (m) a door loses to its boundary layers (0.15 m each side, SFPE). */
	public static final double DOOR_BOUNDARY_LAYERS = 0.3;

	/**
	 * Gives every door node its queue: r1 the room crossing its edges positively reaches, its own flow
	 * rate or the default, effective width its width less the boundary layers.
	 */
	private void initDoorQueues() {
		for (ANode n : d_nodes) {
			// Doors that already have a queue, and doors with no edge on the mesh, are skipped.
			if (!n.isDoor() || n.doorQueue != null || n.getDoorEdges().isEmpty())
				continue;
			WingedEdge e = n.getDoorEdges().get(0);
			// Room nodes are taken from the first door edge. The width loses the boundary layers
			// and cannot go negative: a 0.9 m door gives 0.6 m, a 0.2 m door gives 0.
			n.doorQueue = new DoorQueue(d_params, n, e.getNode2(), e.getNode1(), n.flowrate,
					Math.max(0, n.getWidth() - DOOR_BOUNDARY_LAYERS), null);
		}
	}
}
