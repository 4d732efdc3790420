/*
 * Maps each kind of domain object to the composite that holds objects of that kind and the name
 * generator for new ones. The constructor fills an insertion-ordered map from one MerlinData's
 * collections. getMeta first tries the object's exact class. It then walks the entries in
 * insertion order and returns the first key that the object's class is assignable to. More
 * specific types therefore have to be inserted before broader ones, and ICompElement is inserted
 * last as the catch-all.
 */
package merlin.actions.copypaste;

import java.util.LinkedHashMap;
import java.util.Map;

import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.INameGenerator;
import merlin.data.ImportedGeom;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.SequentialNameGen;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.scripting.Behavior;
import merlin.data.scripting.ScriptObj;

/**
 * Common meta data required for merlin data manipulation on a domain object
 */
public class DomainObjectMetaLookup
{
	/**
	 * Immutable pair holding the root composite for one kind of object and the generator used to
	 * name it.
	 */
	public static class DomainObjectMeta
	{
		public final Composite parentRoot;
		public final INameGenerator nameGen;
		public DomainObjectMeta(Composite parentRoot, INameGenerator nameGen)
		{
			this.parentRoot = parentRoot;
			this.nameGen = nameGen;
		}
	}
	
	/**
	 * LinkedHashMap keeps insertion order, which the fallback search in getMeta depends on; keys
	 * include interfaces such as ICameraObj and ICompElement as well as concrete classes.
	 */
	private final Map<Class, DomainObjectMeta> d_lookup = new LinkedHashMap<>();
	
	/**
	 * Entries that build their own SequentialNameGen, with a prefix and 2, use a generator
	 * separate from the ones kept on md.
	 */
	public DomainObjectMetaLookup(MerlinData md)
	{
		d_lookup.put(MeasurementRegionObj.class, new DomainObjectMeta(md.regions, md.densityNameGen));
		d_lookup.put(ICameraObj.class, new DomainObjectMeta(md.cameras, md.cameraNameGen));
		d_lookup.put(OccProfile.class, new DomainObjectMeta(md.profiles, md.profNameGen));
		d_lookup.put(ImportedGeom.class, new DomainObjectMeta(md.sceneGeom, new SequentialNameGen("Imported", 2))); // technically duplicate names possible
		d_lookup.put(VehicleShape.class, new DomainObjectMeta(md.vehicleShapes, md.vehicleShapeNameGen));
		d_lookup.put(AssistedEvacTeam.class, new DomainObjectMeta(md.assistedEvacTeams, md.assistedEvacTeamNameGen));
		d_lookup.put(EgressAgent.class, new DomainObjectMeta(md.agents, new SequentialNameGen("Occupant", 2))); // technically duplicate names possible
		d_lookup.put(Behavior.class, new DomainObjectMeta(md.behaviors, new SequentialNameGen("Behavior", 2))); // technically duplicate names possible
		d_lookup.put(Elevator.class, new DomainObjectMeta(md.elevators, new SequentialNameGen("Elevator", 2))); // technically duplicate names possible
		d_lookup.put(JsonObj.class, new DomainObjectMeta(md.json, new SequentialNameGen("JsonObj", 2))); // technically duplicate names possible
		d_lookup.put(ScriptObj.class, new DomainObjectMeta(md.customScripts, md.customScriptNameGen));
		d_lookup.put(OccSourceObj.class, new DomainObjectMeta(md.occSources, md.occSourceNameGen));
		d_lookup.put(OccGroupObj.class, new DomainObjectMeta(md.occGroups, md.occGroupNameGen));
		d_lookup.put(OccGroupTypeObj.class, new DomainObjectMeta(md.occGroupTypes, md.occGroupTypeNameGen));
		d_lookup.put(Floor.class, new DomainObjectMeta(md.floors, new SequentialNameGen("Floor", 2)));
		// Inserted last, so the assignable search tries every more specific key first; an
		// ICompElement that matches nothing earlier gets the floors root and a fresh Floor name
		// generator.
		d_lookup.put(ICompElement.class, new DomainObjectMeta(md.floors, new SequentialNameGen("Floor", 2))); // default is same as Floor
	}
	
	/**
	 * obj must not be null, because getClass is called on it. Example: a class implementing
	 * ICameraObj misses the exact lookup, since interface keys never equal a concrete class, and
	 * is then matched by the ICameraObj entry in the loop.
	 */
	public DomainObjectMeta getMeta(Object obj)
	{
		// try to match types exactly first
		DomainObjectMeta data = d_lookup.get(obj.getClass());
		if (data != null)
			return data;

		// otherwise search keys for the first matching type
		// assuming the lookup is ordered in terms of inheritance
		for (Map.Entry<Class, DomainObjectMeta> e : d_lookup.entrySet())
		{
			if (e.getKey().isAssignableFrom(obj.getClass()))
				return e.getValue();
		}

		// Reached when the object's class is neither a key nor assignable to any key.
		throw new IllegalArgumentException("Class not found: " + obj.getClass().getName());
	}
}
