package merlin.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.SwingUtilities;

import merlin.data.camera.ICameraObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.scripting.Behavior;
import merlin.data.image.BGImage;
import merlin.data.scripting.ScriptGroup;
import merlin.geom.GeomLocation;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * The editor's model: every container of model objects, their name generators, the selection,
 * and a read/write lock. Saved whole as a .pth file by {@link merlin.io.MerlinIO}.
 */
public class MerlinData implements Serializable {
	static final long serialVersionUID = 1L;

	/** Occupants; occupants in sub-groups are the ones Monte Carlo cases move. */
	public Group<EgressAgent> agents = new Group<>("Occupants", EgressAgent.class);
	/** Shared occupant profiles. */
	public Group<OccProfile> profiles = new Group<>("Profiles", OccProfile.class);
	/** Floors, each holding its rooms and doors. */
	public Group<Floor> floors = new Group<>("Floors", Floor.class);
	/** Cameras and camera tours. */
	public Group<ICameraObj> cameras = new Group<>("Cameras", ICameraObj.class);
	/** Imported display geometry. */
	public Group<ICompElement> sceneGeom = new Group<>("Imported Geometry", ImportedGeom.class, BGImage.class);
	/** Measurement regions. */
	public Group<MeasurementRegionObj> regions = new Group<>("Measurement Regions", MeasurementRegionObj.class);
	/** Assisted-evacuation teams. */
	public Group<AssistedEvacTeam> assistedEvacTeams = new Group<>("Assisted Evacuation Teams", AssistedEvacTeam.class);
	/** Occupant behaviours. */
	public Group<Behavior> behaviors = new Group<>("Behaviors", Behavior.class);
	/** Elevators. */
	public Group<Elevator> elevators = new Group<>("Elevators", Elevator.class);
	/** JSON objects passed to the simulator. */
	public Group<JsonObj> json = new Group<>("JSON Objects", JsonObj.class);
	/** Vehicle shapes (wheelchairs, beds). */
	public VehicleShapeComp vehicleShapes = new VehicleShapeComp();
	/** Custom simulator scripts. */
	public ScriptGroup customScripts = new ScriptGroup("Custom Scripts");
	/** Occupant sources. */
	public Group<OccSourceObj> occSources = new Group<>("Occupant Sources", OccSourceObj.class);
	/** Occupant groups. */
	public Group<OccGroupObj> occGroups = new Group<>("Occupant Groups", OccGroupObj.class);
	/** Occupant group types. */
	public Group<OccGroupTypeObj> occGroupTypes = new Group<>("Occupant Group Types", OccGroupTypeObj.class);

	/** Names for new measurement regions. */
	public INameGenerator densityNameGen = new SequentialNameGen("Region", 1);
	/** Names for new cameras. */
	public INameGenerator cameraNameGen = new SequentialNameGen("Camera", 1);
	/** Names for new profiles. */
	public INameGenerator profNameGen = new SequentialNameGen("Profile", 1);
	/** Names for new vehicle shapes. */
	public INameGenerator vehicleShapeNameGen = new SequentialNameGen("Vehicle Shape", 1);
	/** Names for new assisted-evacuation teams. */
	public INameGenerator assistedEvacTeamNameGen = new SequentialNameGen("Team", 1);
	/** Names for new custom scripts. */
	public INameGenerator customScriptNameGen = new SequentialNameGen("Script", 1);
	/** Names for new occupant sources. */
	public INameGenerator occSourceNameGen = new SequentialNameGen("Source", 1);
	/** Names for new occupant groups. */
	public INameGenerator occGroupNameGen = new SequentialNameGen("Group", 1);
	/** Names for new occupant group types. */
	public INameGenerator occGroupTypeNameGen = new SequentialNameGen("Group Type", 1);

	/** The editor's selection (not saved). */
	public transient MerlinSelectionModel selection = new MerlinSelectionModel();
	/** Spatial search over the model's geometry (not saved). */
	public transient GeomLocation geomLocation = new GeomLocation(this);
	private transient ReentrantReadWriteLock d_lock = new ReentrantReadWriteLock();
	private transient String d_filename;

	/** An empty model; with {@code defaults}, one floor at z = 0 and one default profile. */
	public MerlinData(boolean defaults) {
		if (defaults) {
			floors.add(new Floor("Floor 0.0 m", new UnitDouble(0, SI.METER)));
			profiles.add(new OccProfile(profNameGen.newName()));
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		selection = new MerlinSelectionModel();
		d_lock = new ReentrantReadWriteLock();
		geomLocation = new GeomLocation(this);
	}

	/** Replaces this model's content by a deep copy of {@code other}'s. */
	public void loadFrom(MerlinData other) {
		MerlinData copy;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			other.beginRead();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(other);
			} finally {
				other.endRead();
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				copy = (MerlinData) in.readObject();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		beginWrite();
		try {
			for (Field f : MerlinData.class.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) && !Modifier.isTransient(m)) {
					f.set(this, f.get(copy));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} finally {
			endWrite();
		}
		d_filename = other.d_filename;
	}

	/**
	 * Brings a model read from format 103 up to date: with {@code newDefaults}, every occupant gets
	 * new profile and orientation seeds (format 103 saved none, so all occupants drew alike).
	 */
	public void upgradeFrom103(boolean newDefaults) {
		if (newDefaults) {
			Random rng = new Random();
			for (EgressAgent ea : agents.getDeepMembers(EgressAgent.class)) {
				ea.newProfileSeed();
				ea.setOrientSeed(rng.nextLong());
			}
		}
	}

	/** The .pth file this model was read from or saved to, or null. */
	public String getFilename() {
		return d_filename;
	}

	/** Records the model's .pth file. */
	public void setFilename(String fn) {
		d_filename = fn;
	}

	/** The model's file path with its extension replaced by {@code suffix} ("untitled" before the first save). */
	public String getNewFilename(String suffix) {
		if (d_filename == null) {
			return "untitled" + suffix;
		}
		File f = new File(d_filename);
		String base = f.getName().replaceFirst("[.][^.]+$", "");
		return new File(f.getParentFile(), base + suffix).getPath();
	}

	/** Takes the read lock. */
	public void beginRead() {
		d_lock.readLock().lock();
	}

	/** Releases the read lock. */
	public void endRead() {
		d_lock.readLock().unlock();
	}

	/** Takes the write lock. */
	public void beginWrite() {
		d_lock.writeLock().lock();
	}

	/** Releases the write lock. */
	public void endWrite() {
		d_lock.writeLock().unlock();
	}

	/** Runs {@code task} on the Swing event thread, waits, and returns its result. */
	public <T> T ui(Callable<T> task) {
		Object[] result = new Object[1];
		Runnable r = () -> {
			try {
				result[0] = task.call();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		}
		else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			} catch (InvocationTargetException e) {
				Throwable c = e.getCause();
				throw c instanceof RuntimeException ? (RuntimeException) c : new IllegalStateException(c);
			}
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}
}
