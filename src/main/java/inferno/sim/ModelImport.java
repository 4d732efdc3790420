package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.Region;
import inferno.data2.StairData;
import inferno.data2.Tri;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.GoalUtil;

import java.util.ArrayList;
import java.util.List;

import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.camera.CameraTour;
import merlin.data.scripting.ScriptObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.geom.Door;
import merlin.data.egress.geom.Room;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Triangle;

/**
 * Builds the simulator's world from a model: each room's floor triangulated into the navigation mesh,
 * rooms joined across their doors (a door on one room only is an exit), stairs and ramps with their
 * slopes, measurement regions, and an occupant for each of the model's, placed on its triangle with
 * its profile applied (a vehicle body when the profile names a vehicle shape) and its behaviour's
 * goals; the assisted-evacuation teams with their clients.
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
		for (Floor floor : md.floors.flatten(Floor.class)) {
			for (Room room : floor.flatten(Room.class)) {
				ANode n = new ANode(room.getName(), false, terrain(room.getTerrain()));
				if (room.getTerrain() == Room.Terrain.STAIR)
					n.stairData = new StairData(room.getStairRise(), room.getStairRun());
				nodes.add(n);
				for (IFace face : GeomUtil.extractFaces(room.getModel(), null))
					for (Triangle t : thunderheadeng.geometry.objs.GeomUtil.convertToTriangles(TRI_ERROR, face))
						mb.addTri(n, t.p1, t.p2, t.p3);
			}
			for (Door door : floor.flatten(Door.class)) {
				ANode n = new ANode(door.getName(), true, Tri.Terrain.OPEN);
				if (!Double.isNaN(door.getFlowRate()))
					n.flowrate = new IDoorFlowrate.Fixed(door.getFlowRate());
				nodes.add(n);
				mb.addDoor(n, door.getP1(), door.getP2());
			}
		}
		Mesh mesh = mb.build();
		for (ANode n : nodes)
			if (n.isDoor() && n.getDoorEdges().isEmpty())
				throw new IllegalArgumentException("Door \"" + n.name + "\" does not lie on the outline of a room");
		List<Region> regions = new ArrayList<>();
		for (MeasurementRegionObj r : md.regions.flatten(MeasurementRegionObj.class))
			if (r.getCorners() != null)
				regions.add(new Region(r.getName(), new AABox(r.getCorners())));
		KB kb = new KB(mesh, nodes, new ArrayList<>(), regions);
		List<merlin.data.AssistedEvacTeam> teams = md.assistedEvacTeams.flatten(merlin.data.AssistedEvacTeam.class);
		for (merlin.data.AssistedEvacTeam t : teams)
			kb.getAssistedEvacTeams().add(new AssistedEvacTeam(t.getName()));
		List<EgressAgent> eas = md.agents.flatten(EgressAgent.class);
		for (EgressAgent ea : eas)
			kb.getAgents().add(newAgent(kb, ea, kb.getAgents().size()));
		// engine: camera tours
		for (CameraTour tour : md.cameras.flatten(CameraTour.class))
			kb.getCameraAgents().add(new CameraAgent(tour));
		// scripting: the custom scripts and the JSON objects (which may hold custom scripts)
		for (ScriptObj s : md.customScripts.flatten(ScriptObj.class))
			kb.getScripts().add(s.getJson());
		for (JsonObj j : md.json.flatten(JsonObj.class))
			kb.getScripts().add(j.getJson());
		importClients(kb, teams, eas);
		return kb;
	}

	/** The occupants each team helps become its clients: they need assistance. */
	private static void importClients(KB kb, List<merlin.data.AssistedEvacTeam> teams, List<EgressAgent> eas) {
		for (int i = 0; i < teams.size(); i++)
			for (EgressAgent ea : teams.get(i).getClients()) {
				int id = eas.indexOf(ea);
				if (id < 0)
					continue;
				OccAgent a = kb.getAgents().get(id);
				a.getOcc().requiresAssistance = true;
				kb.getAssistedEvacTeams().get(i).addClient(a);
			}
	}

	private static Tri.Terrain terrain(Room.Terrain t) {
		return t == Room.Terrain.STAIR ? Tri.Terrain.STAIR : t == Room.Terrain.RAMP ? Tri.Terrain.RAMP : Tri.Terrain.OPEN;
	}

	/** The agent for the model's occupant ea, with id id, on its triangle and in its room. */
	private static OccAgent newAgent(KB kb, EgressAgent ea, int id) {
		Occupant occ = new Occupant();
		occ.id = id;
		occ.name = ea.getName();
		occ.loc.set(ea.getLocInfo().getPoint());
		occ.tri = kb.getMesh().getTri(occ.loc);
		occ.rseed = ea.getProfileSeed();
		VehicleShape vs = ea.getProfile().get(OccProfile.PROP_VEHICLE_SHAPE);
		if (vs != null)
			occ.bodyShape = new PolygonShape(occ.loc, occ.orient, id, VehicleBody.of(vs));
		OccAgent agent = new OccAgent(occ, GoalUtil.goalsFor(ea.getBehavior(), kb));
		if (occ.tri != null)
			occ.tri.node.enter(kb, agent, null, 0);
		return agent;
	}
}
