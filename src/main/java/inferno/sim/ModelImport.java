package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.ElevatorLevel;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.Region;
import inferno.data2.StairData;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.GoalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.camera.CameraTour;
import merlin.data.scripting.ScriptObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.Door;
import merlin.data.egress.geom.Room;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.Urn;

/**
 * Builds the simulator's world from a model: each room's floor triangulated into the navigation mesh,
 * rooms joined across their doors (a door on one room only is an exit), stairs and ramps with their
 * slopes, measurement regions, elevators (car rooms above one another, joined by transport edges
 * to the target level's car), an occupant for each of the model's, placed on its triangle with its
 * profile applied through {@link OccProfileSim} from its seeds (a vehicle body when the profile names
 * a vehicle shape) and its behaviour's goals, the assisted-evacuation teams with their clients, and
 * the occupant sources.
 */
public final class ModelImport {
	/** Largest distance of the triangulation from curved floor outlines, m. */
	private static final double TRI_ERROR = 0.01;

	private ModelImport() {
	}

	/**
	 * The knowledge base for model md.
	 * @throws IllegalArgumentException if a door does not lie on a room's outline
	 */
	public static KB buildKB(MerlinData md) {
		MeshBuilder mb = new MeshBuilder();
		List<ANode> nodes = new ArrayList<>();
		// A car room's node gets its elevator's nominal load. Every other room gets
		// Integer.MAX_VALUE.
		Map<Room, Integer> cars = new HashMap<>();
		for (Elevator e : md.elevators.flatten(Elevator.class))
			for (Elevator.Level l : e.getLevels())
				cars.put(l.room, e.getNominalLoad());
		for (Floor floor : md.floors.flatten(Floor.class)) {
			for (Room room : floor.flatten(Room.class)) {
				ANode n = new ANode(room.getName(), false, terrain(room.getTerrain()), cars.getOrDefault(room, Integer.MAX_VALUE));
				if (room.getTerrain() == Room.Terrain.STAIR)
					n.stairData = new StairData(room.getStairRise(), room.getStairRun());
				nodes.add(n);
				for (IFace face : GeomUtil.extractFaces(room.getModel(), null))
					for (Triangle t : thunderheadeng.geometry.objs.GeomUtil.convertToTriangles(TRI_ERROR, face))
						mb.addTri(n, t.p1, t.p2, t.p3);
			}
			for (Door door : floor.flatten(Door.class)) {
				ANode n = new ANode(door.getName(), true, Tri.Terrain.OPEN);
				// A NaN flow rate leaves the door node without a fixed rate of its own.
				if (!Double.isNaN(door.getFlowRate()))
					n.flowrate = new IDoorFlowrate.Fixed(door.getFlowRate());
				nodes.add(n);
				mb.addDoor(n, door.getP1(), door.getP2());
			}
		}
		// Nodes are looked up by name, so a later node with the same name replaces an earlier one
		// here.
		Map<String, ANode> byName = new HashMap<>();
		for (ANode n : nodes)
			byName.put(n.name, n);
		for (Elevator e : md.elevators.flatten(Elevator.class)) {
			Elevator.Level target = e.getLevels().get(e.getTargetIx());
			// Each non-target level's car is joined to the target level's car through the target
			// door.
			for (Elevator.Level l : e.getLevels())
				if (l != target)
					mb.addTransport(byName.get(l.room.getName()), byName.get(target.room.getName()), byName.get(target.door.getName()));
		}
		Mesh mesh = mb.build();
		// This check can only run after build, which is where doors get their edges.
		for (ANode n : nodes)
			if (n.isDoor() && n.getDoorEdges().isEmpty())
				throw new IllegalArgumentException("Door \"" + n.name + "\" does not lie on the outline of a room");
		List<Region> regions = new ArrayList<>();
		for (MeasurementRegionObj r : md.regions.flatten(MeasurementRegionObj.class))
			if (r.getCorners() != null)
				regions.add(new Region(r.getName(), new AABox(r.getCorners())));
		// The mesh must be built first, because KB's constructor builds the door queues from the
		// door edges.
		KB kb = new KB(mesh, nodes, new ArrayList<>(), regions);
		List<merlin.data.AssistedEvacTeam> teams = md.assistedEvacTeams.flatten(merlin.data.AssistedEvacTeam.class);
		for (merlin.data.AssistedEvacTeam t : teams)
			kb.getAssistedEvacTeams().add(new AssistedEvacTeam(t.getName()));
		List<EgressAgent> eas = md.agents.flatten(EgressAgent.class);
		for (Elevator e : md.elevators.flatten(Elevator.class))
			kb.getElevatorModel().getElevators().add(newElevator(mesh, e, byName));
		Map<OccProfile, OccProfileSim> profiles = new IdentityHashMap<>();
		// groups: members follow their group's behaviour
		Map<Behavior, BehaviorSim> behaviorSims = new HashMap<>();
		Map<EgressAgent, OccGroupObj> groupOf = new IdentityHashMap<>();
		for (OccGroupObj g : md.occGroups.flatten(OccGroupObj.class))
			for (EgressAgent ea : g.getMembers())
				groupOf.put(ea, g);
		Map<EgressAgent, OccAgent> agentOf = new IdentityHashMap<>();
		for (EgressAgent ea : eas) {
			// A group member follows its group's behaviour in place of its own.
			Behavior b = groupOf.containsKey(ea) ? groupOf.get(ea).getBehavior() : ea.getBehavior();
			// The id is the agent's position in the list. getAgent's fast path and importClients
			// depend on this.
			OccAgent a = newAgent(kb, ea, kb.getAgents().size(), profileSim(profiles, ea.getProfile()), behavior(kb, behaviorSims, b));
			kb.getAgents().add(a);
			agentOf.put(ea, a);
		}
		for (OccSourceObj so : md.occSources.flatten(OccSourceObj.class)) {
			List<OccProfileSim> profs = new ArrayList<>();
			for (OccProfile p : so.getProfiles())
				profs.add(profileSim(profiles, p));
			List<BehaviorSim> behaviors = new ArrayList<>();
			for (Behavior b : so.getBehaviors())
				behaviors.add(behavior(kb, behaviorSims, b));
			// A source with no behaviours sends its occupants to any exit.
			if (behaviors.isEmpty())
				behaviors.add(behavior(kb, behaviorSims, null));
			kb.getOccSources().add(new OccSource(so.getName(), kb, byName.get(so.getRoom().getName()), so.getRate(), so.getCount(),
					so.getStartTime(), profs, behaviors, so.getName().hashCode()));
		}
		importClients(kb, teams, eas);
		importGroups(md, kb, behaviorSims, agentOf, profiles);
		// camera tours
		for (CameraTour tour : md.cameras.flatten(CameraTour.class))
			kb.getCameraAgents().add(new CameraAgent(tour));
		// scripting: the custom scripts and the JSON objects (which may hold custom scripts)
		for (ScriptObj s : md.customScripts.flatten(ScriptObj.class))
			kb.getScripts().add(s.getJson());
		for (JsonObj j : md.json.flatten(JsonObj.class))
			kb.getScripts().add(j.getJson());
		return kb;
	}

	/** The occupants each team helps become its clients: they need assistance. */
	private static void importClients(KB kb, List<merlin.data.AssistedEvacTeam> teams, List<EgressAgent> eas) {
		for (int i = 0; i < teams.size(); i++)
			for (EgressAgent ea : teams.get(i).getClients()) {
				// Agents were added in the order of eas, so a position in eas is the agent's
				// index. A client not among eas is skipped.
				int id = eas.indexOf(ea);
				if (id < 0)
					continue;
				OccAgent a = kb.getAgents().get(id);
				a.getOcc().requiresAssistance = true;
				kb.getAssistedEvacTeams().get(i).addClient(a);
			}
	}

	/** The simulator's elevator for the model's: its car rooms and doors as levels, the doors shut. */
	private static ElevatorModel.Elevator newElevator(Mesh mesh, Elevator e, Map<String, ANode> byName) {
		ElevatorModel.Elevator se = new ElevatorModel.Elevator(e.getName(), e.getNominalLoad(), e.getSpeed(), e.getDoorTime());
		for (int i = 0; i < e.getLevels().size(); i++) {
			Elevator.Level l = e.getLevels().get(i);
			ANode room = byName.get(l.room.getName()), door = byName.get(l.door.getName());
			Tri floor = null;
			// The largest triangle of the car room gives the level's height, from its centroid.
			for (Tri t : mesh.getTris())
				if (t.node == room && (floor == null || t.area() > floor.area()))
					floor = t;
			ElevatorLevel level = new ElevatorLevel(se, room, door, floor.centroid().z);
			room.elevatorLevel = level;
			room.transport = true;
			door.elevatorDoorLevel = level;
			// Only transport edges whose first triangle is in this car belong to this level.
			for (WingedEdge w : mesh.getEdges())
				if (w.data.transport && w.t1.node == room)
					level.transportEdges.add(w);
			se.addLevel(level, i == e.getTargetIx());
		}
		return se;
	}

	/** The simulator's profile for the model's profile p (made once per profile). */
	private static OccProfileSim profileSim(Map<OccProfile, OccProfileSim> done, OccProfile p) {
		// The map is keyed by instance, so one sim profile is made per profile object and shared
		// by every occupant of it.
		OccProfileSim s = done.get(p);
		if (s != null)
			return s;
		s = new OccProfileSim();
		s.setName(p.getName());
		s.setProperty(OccProfileSim.PROP_SHAPE, new OccProfileSim.CylShapeGen(p.get(OccProfile.PROP_SHOULDER_WIDTH), null, p.get(OccProfile.PROP_HEIGHT)));
		s.setProperty(OccProfileSim.PROP_MAXVEL, (ICurve) p.get(OccProfile.PROP_MAXVEL));
		s.setProperty(OccProfileSim.PROP_ELEVATOR_WAIT_TIME, p.get(OccProfile.PROP_ELEVATOR_WAIT_TIME));
		List<IAvatar> avatars = new ArrayList<>();
		p.get(OccProfile.PROP_AVATARS).getUnique(avatars);
		List<String> names = new ArrayList<>();
		for (IAvatar a : avatars)
			names.add(a == null ? null : a.getName());
		s.setProperty(OccProfileSim.PROP_OCCMODEL, new Urn<>(names));
		done.put(p, s);
		return s;
	}

	/**
	 * Gives occ the values of prof: the initial orientation drawn with orientSeed (first, so that the
	 * body shares the orientation), the others with the profile seed.
	 */
	static void applyProfile(OccProfileSim prof, Occupant occ, long seed, long orientSeed, KB kb) {
		Random r = new Random();
		// The orientation is drawn first so that the body is made with it. The second call draws
		// every other property.
		prof.applyToOcc(occ, r, orientSeed, OccProfileSim.PROP_INIT_ORIENT, kb);
		prof.applyToOcc(occ, r, seed, p -> p != OccProfileSim.PROP_INIT_ORIENT, kb);
		occ.parentProfile = prof;
	}

	private static Tri.Terrain terrain(Room.Terrain t) {
		return t == Room.Terrain.STAIR ? Tri.Terrain.STAIR : t == Room.Terrain.RAMP ? Tri.Terrain.RAMP : Tri.Terrain.OPEN;
	}

	// groups
	/** The simulator's behaviour for model behaviour b (null: leave through any exit), one per behaviour. */
	private static BehaviorSim behavior(KB kb, Map<Behavior, BehaviorSim> behaviors, Behavior b) {
		// HashMap accepts the null key, so occupants without a behaviour share one "Goto Any Exit"
		// sim.
		return behaviors.computeIfAbsent(b, x -> new BehaviorSim(x == null ? "Goto Any Exit" : x.getName(), GoalUtil.goalsFor(x, kb)));
	}

	/**
	 * The model's groups, their members and leaders joining at the engine's first group update, and
	 * its group types with the occupants they form groups of.
	 */
	private static void importGroups(MerlinData md, KB kb, Map<Behavior, BehaviorSim> behaviors, Map<EgressAgent, OccAgent> agentOf,
			Map<OccProfile, OccProfileSim> profiles) {
		for (OccGroupObj go : md.occGroups.flatten(OccGroupObj.class)) {
			int id = kb.getOccupantGroups().size();
			// The group id is its index in the list. A group requires a leader exactly when the
			// model names one.
			OccGroup g = new OccGroup(id, go.getMaxDistance(), go.getSlowdownTime(), go.getLeader() != null, OccGroupType.groupColor(id), null);
			g.behavior = behavior(kb, behaviors, go.getBehavior());
			for (EgressAgent ea : go.getMembers())
				g.addOccOnInit(agentOf.get(ea).getOcc());
			if (go.getLeader() != null) {
				Occupant lead = agentOf.get(go.getLeader()).getOcc();
				// A leader not listed among the members is added once, so it is not counted twice.
				if (!go.getMembers().contains(go.getLeader()))
					g.addOccOnInit(lead);
				g.addLeaderOnInit(lead);
				lead.isGroupLeader = true;
			}
			kb.getOccupantGroups().add(g);
		}
		for (OccGroupTypeObj to : md.occGroupTypes.flatten(OccGroupTypeObj.class)) {
			Map<OccProfileSim, Integer> min = null, pref = null;
			// With no profile counts, both maps stay null.
			if (!to.getProfileCounts().isEmpty()) {
				min = new LinkedHashMap<>();
				pref = new LinkedHashMap<>();
				for (Map.Entry<OccProfile, int[]> e : to.getProfileCounts().entrySet()) {
					OccProfileSim p = profileSim(profiles, e.getKey());
					// Each array holds the minimum count first and the preferred count second.
					min.put(p, e.getValue()[0]);
					pref.put(p, e.getValue()[1]);
				}
			}
			OccGroupType t = new OccGroupType(to.getName(), to.getMaxDistance(), to.getSlowdownTime(), to.requiresLeader(),
					to.getMinSize(), min, pref, to.getLeaderProfile() == null ? null : profileSim(profiles, to.getLeaderProfile()), behavior(kb, behaviors, to.getBehavior()),
					OccGroupType.groupColor(kb.getOccupantGroupTypes().size()));
			for (EgressAgent ea : to.getOccupants())
				t.addOcc(agentOf.get(ea));
			kb.getOccupantGroupTypes().add(t);
		}
	}

	/** The agent for the model's occupant ea, with id id, on its triangle and in its room, of profile prof, following behaviour b. */
	private static OccAgent newAgent(KB kb, EgressAgent ea, int id, OccProfileSim prof, BehaviorSim b) {
		Occupant occ = new Occupant();
		occ.id = id;
		occ.name = ea.getName();
		occ.loc.set(ea.getLocInfo().getPoint());
		// The triangle is null when loc is off the mesh. Such an occupant enters no node.
		occ.tri = kb.getMesh().getTri(occ.loc);
		occ.rseed = ea.getProfileSeed();
		applyProfile(prof, occ, ea.getProfileSeed(), ea.getOrientSeed(), kb);
		VehicleShape vs = ea.getProfile().get(OccProfile.PROP_VEHICLE_SHAPE);
		// This replaces the profile's body with a vehicle body. It must come after applyProfile,
		// which sets the orientation this body uses.
		if (vs != null)
			occ.bodyShape = new PolygonShape(occ.loc, occ.orient, id, VehicleBody.of(vs));
		occ.behavior = b;
		OccAgent agent = new OccAgent(occ, b.getGoals());
		if (occ.tri != null)
			occ.tri.node.enter(kb, agent, null, 0);
		return agent;
	}
}
