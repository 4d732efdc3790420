package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.geom.VorDensityField;
import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * A class to write out a file with area region measurements
 */
public class DensityWriter implements Serializable, Closeable {

	static final long serialVersionUID = 1L;

	private static final int MIN_LEN_HEADER = 8;

	/** Stream to which to write density information */
	private SerializedOutputStream d_stream;
	private transient PrintStream d_out;
	/** Regions on which to measure density */
	private LinkedHashMap<String, AABox> d_regions;
	/** Entrance/exit node associated with each region (may be empty) */
	private Map<String, ANode> d_doors;
	/** Last total door usage */
	private Map<ANode, Integer> d_doorLastUsage;
	/** Field width of each column */
	private Map<String, Integer> d_regionHeaderWidth;
	/** Whether to write out seek speed */
	private boolean d_seekSpeed;
	/** Last time written out */
	private double d_tLast;

	/**
	 * Create a density writer; the writing stream is opened by open()
	 * 
	 * @param p
	 *            Inferno Parameter to get output snapshot
	 */
	public DensityWriter(Param p) {
		String fn = String.format("%s_measurement-regions.csv",
				p.out_snapshot_base);
		d_stream = new SerializedOutputStream(fn);
		d_out = null;
		d_seekSpeed = p.measurement_region_seekspeed;
		d_regions = new LinkedHashMap<>();
		d_doors = new HashMap<>();
		d_doorLastUsage = new HashMap<>();
		d_regionHeaderWidth = new HashMap<>();
		d_tLast = 0;
	}

	/**
	 * Add a region to write measurements for
	 * 
	 * @param name
	 *            region name
	 * @param bounds
	 *            region bounds
	 * @param door
	 *            door associated with the region (null for no door, so measure
	 *            overall area density)
	 */
	public void addRegion(String name, AABox bounds, ANode door) {
		d_regions.put(name, bounds);
		if (door != null) {
			d_doors.put(name, door);
			d_doorLastUsage.put(door, 0);
		}
	}

	/**
	 * Open the stream for writing
	 * 
	 * @throws FileNotFoundException
	 *             if file not found (bad filename, unmapped volume, etc.)
	 */
	public void open() throws FileNotFoundException {
		d_out = Output.openTxtStream(d_stream);
	}

	@Override
	public void close() {
		Output.close(d_out);
	}

	/**
	 * Write the label for the column
	 * 
	 * @param out
	 *            output stream of the header
	 * @param header
	 *            label for the column
	 * @param minLength
	 *            desired minimum label length
	 */
	private void writeHeaderLabel(PrintStream out, String header,
			int minLength) {
		String headerStr = '"' + header + '"';

		int fldLen = Math.max(minLength, headerStr.length());
		d_regionHeaderWidth.put(header, fldLen);

		out.printf(Locale.ENGLISH, "%s,", headerStr);
	}

	/**
	 * Class to contain information of a column
	 */
	private static class Column {
		public final String name;
		public final String desc;
		public final String unit;

		public Column(String name, String desc, String unit) {
			this.name = name;
			this.desc = desc;
			this.unit = unit;
		}
	}

	/**
	 * Write the header rows (column names, descriptions and units) to the file.
	 */
	public void writeHeader() {
		List<Column> columns = new ArrayList<>();
		columns.add(new Column("Time", "Time", "s"));
		d_regions.forEach((k, v) -> {
			columns.add(new Column(k, "Density", "pers/m2"));
			columns.add(new Column(k, "Velocity", "m/s"));
			if (d_seekSpeed) {
				columns.add(new Column(k, "SeekVelocity", "m/s"));
			}
			columns.add(new Column(k, "Count", "pers"));
		});
		for (Column c : columns) {
			writeHeaderLabel(d_out, c.name, MIN_LEN_HEADER);
		}
		d_out.println();
		for (Column c : columns) {
			writeHeaderLabel(d_out, c.desc, d_regionHeaderWidth.get(c.name));
		}
		d_out.println();
		for (Column c : columns) {
			writeHeaderLabel(d_out, c.unit, d_regionHeaderWidth.get(c.name));
		}
		d_out.println();

		d_out.flush();
	}

	/**
	 * Get the Voronoi-based density of a box: the occupants' Voronoi face
	 * areas intersected with the box. The area-weighted values of each value
	 * function are accumulated into vals.
	 * 
	 * @param kb
	 *            model
	 * @param bounds
	 *            box over region that can intersect space of agents
	 * @param vals
	 *            output of accumulated values, one per value function
	 * @param valFuncs
	 *            functions of agent values to accumulate
	 * @return the representative density of the agents within all cells
	 */
	private double getVoronoiDensity(KB kb, AABox bounds, double[] vals,
			@SuppressWarnings("unchecked") ToDoubleFunction<OccAgent>... valFuncs) {

		assert vals.length == valFuncs.length;

		Arrays.fill(vals, 0);

		// get touching nodes and find intersection area of each occupant's
		// vornoi with the region box
		List<Tri> tris = kb.getMesh().<ITest> findTris(bounds);
		if (tris.isEmpty()) { return 0.0; }

		Set<ANode> nodes = new LinkedIdentityHashSet<>();
		for (Tri tri : tris) {
			if (!(tri.node.getDensityField() instanceof VorDensityField)) {
				continue;
			}
			nodes.add(tri.node);
		}
		if (nodes.isEmpty()) { return 0.0; }

		// get all areas of intersection to the voronoi of each occupant
		double boundsArea = bounds.getWidth() * bounds.getDepth();
		double density = 0;

		Point3d[] boundsPts = new Point3d[] {
				new Point3d(bounds.getMinX(), bounds.getMinY(), 0),
				new Point3d(bounds.getMinX(), bounds.getMaxY(), 0),
				new Point3d(bounds.getMaxX(), bounds.getMaxY(), 0),
				new Point3d(bounds.getMaxX(), bounds.getMinY(), 0) };
		Plane3d boundsPlane = new Plane3d(0, 0, -1, 0);

		double root2 = Math.sqrt(2);
		AABox expandedBounds = new AABox(
				new Point3d(bounds.getMinX() - root2,
						bounds.getMinY() - root2, bounds.getMinZ()),
				new Point3d(bounds.getMaxX() + root2,
						bounds.getMaxY() + root2, bounds.getMaxZ()));
		AABox bounds2d = new AABox(bounds.getMinX(), bounds.getMinY(), 0,
				bounds.getMaxX(), bounds.getMaxY(), 0);

		for (ANode node : nodes) {
			VorDensityField densityField = (VorDensityField) node
					.getDensityField();
			for (Map.Entry<OccAgent, Face> entry : densityField.getOccAreas()
					.entrySet()) {
				OccAgent agent = entry.getKey();
				Face f = entry.getValue();

				if (!expandedBounds.contains(agent.getPos())) { continue; }
				if (!bounds2d.intersects(f.getBounds())) { continue; }

				Model polyPolyInterArea = new Model();
				polyPolyInterArea.addPolygonFace(0, boundsPlane, boundsPts);
				polyPolyInterArea.addFace(f, new int[] { 1 });
				Predicate<Face> bothGroupsFilter = face -> face
						.partOfGroup(0) && face.partOfGroup(1);
				Collection<Face> inBounds = polyPolyInterArea
						.getFaces(bothGroupsFilter);

				// Cap the face area used for the density at 100
				double faceDensity = 1.0 / Math.min(100, f.getArea());
				for (Face fragment : inBounds) {
					double fraction = fragment.getArea() / boundsArea;
					density += fraction * faceDensity;
					for (int m = 0; m < vals.length; m++) {
						vals[m] += fraction * valFuncs[m]
								.applyAsDouble(agent);
					}
				}
			}
		}
		return density;
	}

	/**
	 * Get the number of occupants whose center is inside the box divided by
	 * the box's floor area.
	 */
	private double getClassicalDensity(KB kb, AABox bounds) {
		List<OccAgent> occs = new ArrayList<>();
		kb.findOccs(bounds, true, new IResult<OccAgent>() {
			@Override
			public void mark(OccAgent oa, Containment ctmt) {
				if (bounds.contains(oa.getPos())) {
					occs.add(oa);
				}
			}
		});

		double areaOfBox = bounds.getWidth() * bounds.getDepth();
		double density = occs.size() / areaOfBox;
		return density;
	}

	/**
	 * Get nodes that may be involved in a Voronoi-based density measurement.
	 * Note that some nodes may not contain occupants and so may be unnecessary
	 * to examine.
	 * 
	 * @param kb
	 *            model
	 * @param nodes
	 *            output list of nodes
	 */
	public void getNodes(KB kb, Set<? super ANode> nodes) {
		for (Map.Entry<String, AABox> entry : d_regions.entrySet()) {
			AABox bounds = entry.getValue();
			List<Tri> tris = kb.getMesh().<ITest> findTris(bounds);
			if (tris.isEmpty()) {
				continue;
			}

			for (Tri tri : tris) {
				nodes.add(tri.node);
			}
		}
	}

	/**
	 * Write out a frame of density measurement data at the specified time.
	 * 
	 * @param kb
	 *            model to write out
	 * @param t
	 *            time
	 */
	public void writeFrame(KB kb, double t) {
		int fldLenTime = d_regionHeaderWidth.get("Time");
		d_out.printf(Locale.ENGLISH, "%" + fldLenTime + ".2f, ", t);

		double[] vals = new double[] { 0, 0 };

		for (Map.Entry<String, AABox> entry : d_regions.entrySet()) {
			String name = entry.getKey();
			AABox r = entry.getValue();

			ToDoubleFunction<OccAgent> instSpeed = o -> o.getVel().length();
			ToDoubleFunction<OccAgent> dirSpeed = o -> {
				Vector3d vel = o.getVel();
				IParametric3D scurve = o.getSeekCurve();
				o.getSeekDir();
				if (scurve == null) return vel.length();
				Vector3d seekDir1 = scurve.getTangent(0);
				Util3D.safeNormalize(seekDir1, 0);
				return Math.max(0.0, vel.dot(seekDir1));
			};
			double vd = getVoronoiDensity(kb, r, vals, instSpeed, dirSpeed);
			ArrayDeque<OccAgent> agentsCenterInside = new ArrayDeque<>();
			kb.findOccs(r, true, (occ, ctmt) -> {
				if (r.contains(occ.getPos())) { agentsCenterInside.add(occ); }
			});
			int count = agentsCenterInside.size();

			int fldLen = d_regionHeaderWidth.get(name);
			d_out.printf(Locale.ENGLISH, "%" + fldLen + ".2f, ", vd);
			d_out.printf(Locale.ENGLISH, "%" + fldLen + ".2f, ", vals[0]);
			if (d_seekSpeed) {
				d_out.printf(Locale.ENGLISH, "%" + fldLen + ".2f, ", vals[1]);
			}
			d_out.printf(Locale.ENGLISH, "%" + fldLen + "d, ", count);

			ANode door = d_doors.get(name);
			if (door != null) {
				// Record the door's total usage
				d_doorLastUsage.put(door, door.getTotalUsage());
			}
		}
		d_out.println();

		d_out.flush();

		d_tLast = t;
	}

}
