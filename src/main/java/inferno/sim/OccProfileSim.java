/*
 * Holds one occupant profile as a map of explicitly set values, read through a large set of static
 * property descriptors whose defaults fill in any unset key, and turns that profile into
 * per-occupant settings. Each OccProp carries a default, a seed and an ApplyToOcc callback.
 * applyToOcc looks up the profile's value, and the callback usually draws from a curve or urn
 * using a Random reseeded with the occupant seed XOR the property seed, then writes one Occupant
 * field. ALL_OCC_PROPS is sorted so the body shape is applied before spacing, because spacing
 * reads the shape's radius. Nested types supply shape generators, spacing rules, composed slope
 * speeds, component restrictions and an elevator wait countdown.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.CylinderShape;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IElevator;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ElevatorGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;
import inferno.geom.Inter;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.NodeFilters;
import inferno.sim.path.TriFilters;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

/**
 * Instance state is only d_data; every descriptor, table and cache below is static and shared by
 * all profiles.
 */
public class OccProfileSim implements Serializable {

    static final long serialVersionUID = 1;

    /**
     * Stair speed function.
     */
    public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(false,
        0, 1,
        0.500, 0.8785714285714287,
        0.541, 0.8285714285714285,
        0.638, 0.7714285714285716,
        0.748, 0.7142857142857143,
        1.800, 0.02428571428571429);

    /**
     * Default for both ramp slope fraction props; unlike the stair table it stays at 1 across its
     * range, so ramps leave speed unreduced unless a profile overrides the curve.
     */
    public static final IFunction1d SFPE_RAMP_FUNCTION = PiecewiseFunction1d.newFunction(false,
        0., 1.,
        1., 1.
        );

    /*****************************************************************************
     * Begin: Public constants
     ****************************************************************************/

    public static final Unit SPEED_UNIT = SI.METER.divide(SI.SECOND);

    /**
     * The occupant profile name.
     */
    public static final Prop<String> PROP_NAME = new Prop<>("OccProfile.NAME", "", false, String.class);

    /**
     * The occupant profile description.
     */
    public static final Prop<String> PROP_DESC = new Prop<>("OccProfile.DESC", "", false, String.class);

    /**
     * The maximum occupant speed.
     */
    public static final OccProp<ICurve> PROP_MAXVEL = new OccProp<>("OccProfile.MAXVEL", 160705858904975L,
        cc(1.19, SPEED_UNIT), false, ICurve.class, applyCurveToOcc(SPEED_UNIT, (o, v) -> o.maxVel = (float) v));

    /**
     * The function used to produce maximum speed reduction from actual density.
     * The function should return a value between [0.0, 1.0] where 1.0 represents no reduction.
     */
    public static final Function1dProp PROP_FUNDAMENTAL = OccProfileSim.newFundamentalProp("OccProfile.FUNDAMENTAL",
        "Speed-Density Profile",
        "Modifies an occupant's maximum speed as a function of local occupant density.",
        OccProfileSim.getSFPEFundamentalCurve(0.15), (occ, func) -> occ.fundamental = func);

    /**
     * The four slope fraction and fundamental props pass a null applyToOcc, so applying them
     * directly changes no occupant; they reach occupants only through PROP_STAIR_SPEED and
     * PROP_RAMP_SPEED, whose values getProperty assembles from them.
     */
    public static final Function1dProp PROP_STAIR_SPEED_UP = newSlopeProp("OccProfile.SPEED_STAIR_UP", "Speed Fraction Up",
        "<html>Modifies an occupant's maximum speed up stairs as a function<br>of stair slope (tread rise/tread run).", SFPE_STAIR_FUNCTION, null);
    /**
     * Wrapped in a ProfileFunctionProp whose default is FromLevelFundamental, so unless a profile
     * stores its own function, stair travel upward reuses the level PROP_FUNDAMENTAL curve.
     */
    public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP = new ProfileFunctionProp(newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_UP",
        "Speed-Density Up", "The speed-density function to use when the occupant travels up stairs.", null, null));
    public static final Function1dProp PROP_STAIR_SPEED_DOWN = newSlopeProp("OccProfile.SPEED_STAIR_DOWN", "Speed Fraction Down",
        "<html>Modifies an occupant's maximum speed down stairs as a function<br>of stair slope (tread rise/tread run).", SFPE_STAIR_FUNCTION, null);
    public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN = new ProfileFunctionProp(newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_DOWN",
        "Speed-Density Down", "The speed-density function to use when the occupant travels down stairs.", null, null));
    /**
     * Its key is "" and its default null; getProperty special-cases SlopeSpeedProp and builds the
     * value from the four props on each read, so nothing is ever looked up under that key. The
     * setter then stores the result in occ.stairSpeed.
     */
    public static final SlopeSpeedProp PROP_STAIR_SPEED
        = new SlopeSpeedProp(PROP_STAIR_SPEED_UP, PROP_STAIR_FUNDAMENTAL_UP, PROP_STAIR_SPEED_DOWN, PROP_STAIR_FUNDAMENTAL_DOWN, (o, s) -> o.stairSpeed = s);

    public static final Function1dProp PROP_RAMP_SPEED_UP = newSlopeProp("OccProfile.SPEED_RAMP_UP", "Speed Fraction Up",
        "<html>Modifies an occupant's maximum speed up ramps as a function<br>of ramp slope.", SFPE_RAMP_FUNCTION, null);
    public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP = new ProfileFunctionProp(newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_UP",
        "Speed-Density Up", "The speed-density function to use when the occupant travels up ramps.", null, null));
    public static final Function1dProp PROP_RAMP_SPEED_DOWN = newSlopeProp("OccProfile.SPEED_RAMP_DOWN", "Speed Fraction Down",
        "<html>Modifies an occupant's maximum speed down ramps as a function<br>of ramp slope.", SFPE_RAMP_FUNCTION, null);
    public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN = new ProfileFunctionProp(newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_DOWN",
        "Speed-Density Down", "The speed-density function to use when the occupant travels down ramps.", null, null));

    /**
     * The default curve reads PROP_MAXVEL.defVal, so this declaration must stay after PROP_MAXVEL;
     * static fields initialize in textual order and an earlier placement would see a null field.
     * Its null applyToOcc means applying it leaves the occupant untouched.
     */
    public static final Function1dProp PROP_VISIBILITY_REDUCTION = newVisibilityProp(
        "OccProfile.VISIBILITY_REDUCTION",
        "Reduce Speed",
        "Reduce Speed cuz is",
        getDefaultFridolfVisibilityCurve(),
        null
    );

    /**
     * Ramp counterpart of PROP_STAIR_SPEED; it uses the ramp fraction and fundamental props and
     * writes occ.rampSpeed.
     */
    public static final SlopeSpeedProp PROP_RAMP_SPEED
        = new SlopeSpeedProp(PROP_RAMP_SPEED_UP, PROP_RAMP_FUNDAMENTAL_UP, PROP_RAMP_SPEED_DOWN, PROP_RAMP_FUNDAMENTAL_DOWN, (o, s) -> o.rampSpeed = s);

    /**
     * The acceleration time, in seconds. The occupant's acceleration will be (maxVel / accelTime).
     */
    public static final OccProp<ICurve> PROP_ACCEL_TIME = new OccProp<>("OccProfile.ACCEL_TIME", 3772195293760533400L,
        cc(1.1, SI.SECOND), false, ICurve.class, applyCurveToOcc(SI.SECOND, (o, at) -> o.accelFactor = 1f / (float) at));

    /**
     * Default is a cylinder with a constant 0.4558 m shoulder width (radius 0.2279 m), no separate
     * geometry width and a 1.8288 m height. The generated shape goes into occ.bodyShape, which
     * PROP_SPACING reads afterwards.
     */
    public static final OccProp<IShapeGen> PROP_SHAPE = new OccProp<>("OccProfile.SHAPE",
        new CylShapeGen(cc(0.4558, SI.METER), null, cc(1.8288, SI.METER)),
        true, IShapeGen.class, (rgen, prop, value, occ, seed, kb) -> occ.bodyShape = value.generateShape(occ, rgen, seed, kb));

    /**
     * A stored null is allowed here: the callback then sets minSqueezeFactor to 1, matching the
     * declared nullValue of 1.0, while the default 0.7 is used as is.
     */
    public static final OccProp<Double> PROP_MIN_SQUEEZE_FACTOR_CONST = new NullableProp<>("OccProfile.MIN_SQUEEZE_FACTOR_CONST", 9424230529086L,
        0.7, false, Double.class,
        (rgen, prop, value, occ, seed, kb) -> occ.minSqueezeFactor = value != null ? value.floatValue() : 1f, 1.0);

    /**
     * The agent's visualization color.
     */
    public static final OccProp<Point3f> PROP_COLOR = new OccProp<>("OccProfile.COLOR", new Point3f(0.4f, 0.4f, 1),
        false, Point3f.class, (rgen, prop, c, occ, seed, kb) -> occ.visColor = new Color3b(theUtil.toCCb(c.x), theUtil.toCCb(c.y), theUtil.toCCb(c.z)));

    /**
     * The bea model to use to represent avatars of this occupant profile.
     */
    public static final OccProp<IUrn<String>> PROP_OCCMODEL = new OccProp<>("OccProfile.OCCMODEL", 59846346733L,
        new Urn<>(getDefaultAvatars()), false, IUrn.class, applyDistToOcc((o, m) -> o.avatar = m));

    /**
     * Priority needs two random draws, an integer level from the urn and a tie-break parameter, so
     * it uses a custom callback instead of applyDistToOcc.
     */
    public static final OccProp<IUrn<Integer>> PROP_PRIORITY_LEVEL = new OccProp<>("OccProfile.PRIORITY_LEVEL", 691837209914168L,
        new Urn(new Integer[]{0}), false, IUrn.class,
        (rgen, prop, value, occ, seed, kb) -> {
            // Drawn like every other distributed prop: rgen is reseeded with seed XOR this prop's
            // seed before sampling, so the level depends only on the occupant seed.
            int pLevel = getDistVal(value, prop.seed, rgen, seed);
            ICurve resolveCurve = new UniformCurve(new UnitDouble(0., Unit.ONE), new UnitDouble(1., Unit.ONE));
            // Reseeding with a second fixed XOR mask gives the tie-break draw its own repeatable
            // stream, separate from the level draw that just consumed rgen.
            rgen.setSeed(seed ^ 0x245afe234e32L);
            // A uniform curve from 0 to 1, dimensionless, so resolveParam lies in that range.
            double resolveParam = resolveCurve.getValue(rgen).getValue(Unit.ONE);
            occ.priority = OccPriority.init(pLevel, resolveParam);
        });

    /**
     * Persistence and collision response times are drawn in seconds and stored as floats; both
     * defaults are constant curves, so every occupant gets the same value unless the profile sets
     * a distribution.
     */
    public static final OccProp<ICurve> PROP_PERSIST_TIME = new OccProp<>("OccProfile.PERSIST_TIME", 4501553410181778L,
        cc(1., SI.SECOND), false, ICurve.class, applyCurveToOcc(SI.SECOND, (o, t) -> o.persistTime = (float) t));

    public static final OccProp<ICurve> PROP_COLLISION_RESPONSE_TIME = new OccProp<>("OccProfile.COLLISION_RESPONSE_TIME", 2872109906997839L,
        cc(1.5, SI.SECOND), false, ICurve.class, applyCurveToOcc(SI.SECOND, (o, t) -> o.collisionResponseTime = (float) t));

    /**
     * Default spacing is a comfort distance of 0.08 m taken as is; the DENSITY and AREA types
     * instead derive the distance from a queue density and the occupant's radius.
     */
    public static final OccProp<Spacing> PROP_SPACING = new OccProp<>("OccProfile.PROP_SPACING", 685236812626031156L,
        new Spacing(SpacingType.COMFORT_DIST, cc(0.08, SI.METER)),
        false, Spacing.class, (rgen, prop, value, occ, seed, kb) -> {
            // Uses the same seed recipe as getSpacingVal, so for one occupant seed both produce
            // the same spacing value.
            UnitDouble sval = getDistVal(value.val, prop.seed, rgen, seed);
            // Reads occ.bodyShape, so PROP_SHAPE must already have run; sortOccProps guarantees
            // that within ALL_OCC_PROPS. For DENSITY with 1 person/m² and radius 0.2279 m the
            // result is about 0.619 m.
            occ.comfortDist = (float) value.type.comfortDist.get(new UnitDouble(occ.bodyShape.getOccRadius(), SI.METER), sval).get(SI.METER);
        }
    );

    /**
     * Dimensionless factor converted with Unit.ONE; default 0.1.
     */
    public static final OccProp<ICurve> PROP_SLOW_FACTOR = new OccProp<>("OccProfile.SLOW_FACTOR", 41361678648555699L,
        cc(0.1), false, ICurve.class, applyCurveToOcc(Unit.ONE, (o, f) -> o.slowFactor = (float) f));

    /**
     * The 15 cm default is converted to metres before storing, so boundaryLayer becomes 0.15.
     */
    public static final OccProp<ICurve> PROP_BOUNDARY_LAYER = new OccProp<>("OccProfile.BOUNDARY_LAYER", 265469670362069667L,
        cc(15., SI.CENTI(SI.METER)), false, ICurve.class, applyCurveToOcc(SI.METER, (o, b) -> o.boundaryLayer = (float) b));

    /**
     * Boolean urns like this one draw a single value per occupant; a one-element urn such as the
     * default gives every occupant that value.
     */
    public static final OccProp<IUrn<Boolean>> PROP_ASSIST = new OccProp<>("OccProfile.ASSIST", 9435912272635L,
        new Urn<>(new Boolean[]{false}), false, IUrn.class, applyDistToOcc((o, a) -> o.reqAssistedBy = a));

    public static final OccProp<IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS = new OccProp<>("OccProfile.OBEY_ONEWAY_DOORS", 1527562427425878947L,
        new Urn<>(new Boolean[]{true}), false, IUrn.class, applyDistToOcc((o, v) -> o.obeyOnewayDoors = v));

    public static final OccProp<IUrn<Boolean>> PROP_WALK_ON_ESCALATORS = new OccProp<>("OccProfile.WALK_ON_ESCALATORS", -8844344359005193422L,
        new Urn<>(new Boolean[]{false}), false, IUrn.class, applyDistToOcc((o, v) -> o.walkOnMovingTerrain = v));

    /**
     * The three time factor props below share one shape: a dimensionless curve defaulting to 1,
     * stored unchanged on the occupant.
     */
    public static final OccProp<ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR = new OccProp<>("OccProfile.LOCAL_QUEUE_TIME_FACTOR", 725907575970042L,
        cc(1.), false, ICurve.class, applyCurveToOcc(Unit.ONE, (o, v) -> o.localQueueTimeFactor = v));

    public static final OccProp<ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR = new OccProp<>("OccProfile.LOCAL_TRAVEL_TIME_FACTOR", 625208248450526L,
        cc(1.), false, ICurve.class, applyCurveToOcc(Unit.ONE, (o, v) -> o.localTravelTimeFactor = v));

    public static final OccProp<ICurve> PROP_TAIL_TIME_FACTOR = new OccProp<>("OccProfile.TAIL_TIME_FACTOR", 686610875145200458L,
        cc(1.), false, ICurve.class, applyCurveToOcc(Unit.ONE, (o, v) -> o.tailTimeFactor = v));

    /**
     * Preference for the current door. The value is between 0,1, where higher values means more willing to continue to current door.
     */
    public static final OccProp<ICurve> PROP_CURR_DOOR_PREF = new OccProp<>("OccProfile.CURR_DOOR_PREF", 9478288431L,
        cc(35., NonSI.PERCENT), false, ICurve.class, applyCurveToOcc(Unit.ONE, (o, v) -> o.currDoorFactor = Util.clampT(1 - v, 0, 1)));

    /**
     * Distance travelled used for the occupant's distance-travelled factor, which is ln(2) divided by this distance (0 if the distance is 0).
     */
    public static final OccProp<ICurve> PROP_CURRENT_ROOM_DIST_PENALTY = new OccProp<>("OccProfile.DIST_TRAVELLED_DOUBLE_DIST", 18843351117539L,
        cc(35., SI.METER), false, ICurve.class,
        applyCurveToOcc(SI.METER, (o, distTravelledDoubleDist) -> {
            // A zero distance yields a factor of 0 instead of dividing by zero. Example: the 35 m
            // default gives ln 2 / 35, about 0.0198 per metre.
            o.distTravelledFactor = distTravelledDoubleDist == 0 ? 0 : Math.log(2) / distTravelledDoubleDist;
        }));

    /**
     * The drawn boolean is stored as an int flag: true becomes 1, false 0.
     */
    public static final OccProp<IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT = new OccProp<>("OccProfile.PRINT_EXTRA_OUTPUT", 0xdefec8L,
        new Urn<>(new Boolean[]{false}), false, IUrn.class, applyDistToOcc((o, v) -> o.outputTimeHistory = v ? 1 : 0));

    /**
     * Marked geometric, like PROP_SHAPE and PROP_INIT_ORIENT, unlike most behavioural props.
     */
    public static final OccProp<IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE = new OccProp<>("OccProfile.REQUIRES_ASSISTANCE", 281103528794162L,
        new Urn<>(new Boolean[]{false}), true, IUrn.class, applyDistToOcc((occ, ra) -> occ.requiresAssistance = ra));

    /**
     * Reference direction (+x) that PROP_INIT_ORIENT rotates by the drawn angle.
     */
    public static final Vector3d INIT_ORIENT_REF = GeomConstants.VEC3D_XPOS;

    /**
     * The initial orientation of the agent (range of values is [0, 2PI] rad). The x-axis represents 0 degrees.
     */
    public static final OccProp<ICurve> PROP_INIT_ORIENT = new OccProp<>("OccProfile.INIT_ORIENT",
        new UniformCurve(new UnitDouble(0.0, SI.RADIAN), new UnitDouble(2 * Math.PI, SI.RADIAN)),
        true, ICurve.class, applyCurveToOcc(SI.RADIAN, (o, angleRad) -> {
            // A fresh copy is rotated, since rotateTuple2D changes the vector it is given and
            // INIT_ORIENT_REF is shared.
            Vector3d orient = new Vector3d(INIT_ORIENT_REF);
            // Rotates in the 2D plane about the origin by the drawn angle in radians, cast to
            // float.
            Inter.rotateTuple2D(orient, (float) angleRad, new Point3d(0, 0, 0));
            o.orient = orient;
        }
        ));

    /**
     * Holds a plain Float, not a distribution, so no random draw happens and every occupant of the
     * profile gets the same reaction time.
     */
    public static final OccProp<Float> PROP_REAC_TIME = new OccProp<>("OccProfile.REAC_TIME", 0.1f,
        false, Float.class, applyDirectToOcc((o, v) -> o.reacTime = v));

    public static final OccProp<IUrn<Boolean>> PROP_REMOVE_WHEN_FINISHED = new OccProp<>("OccProfile.REMOVE_WHEN_FINISHED",
        new Urn<>(new Boolean[]{true}), false, IUrn.class, applyDistToOcc((o, v) -> o.removeWhenFinished = v));

    /**
     * applyDirectToOcc passes the stored object itself, so every occupant built from this profile
     * refers to the same CompRestrictions instance, and CompRestrictions.add on it affects all of
     * them.
     */
    public static final Prop<CompRestrictions> PROP_RESTRICTED_COMPONENTS = new OccProp<>("OccProfile.RESTRICTED_COMPONENTS",
        new CompRestrictions(), true, CompRestrictions.class, applyDirectToOcc((o, v) -> o.compRestrictions = v));

    /**
     * Each application builds a new ElevatorWaitTime, so occupants count down their own waits.
     * With the 0 s default, canWait is false from the start because it needs a remaining time
     * above 0.
     */
    public static final Prop<ICurve> PROP_ELEVATOR_WAIT_TIME = new OccProp<>("OccProfile.ELEVATOR_WAIT_TIME",
        new ConstantCurve(new UnitDouble(0., SI.SECOND)), false, ICurve.class, applyCurveToOcc(SI.SECOND, (o, v) -> o.elevatorWaitTime = new ElevatorWaitTime(v)));

    /**
     * Indicator value that signals, when specified as an occ profile for
     * operations, not to change the occupant populations.
     */
    public static final Prop<Boolean> PROP_NO_CHANGE = new Prop<>("OccProfile.NO_CHANGE", false, false, Boolean.class);

    /**
     * Must stay after every Prop field: the reflective scan reads the static fields, and any field
     * declared below this line would still be null when it runs.
     */
    public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(OccProfileSim.class);
    /**
     * Lookup from key to descriptor in ALL_PROPS order; if two props share a key, the later one
     * replaces the earlier entry.
     */
    public static final Map<Object, IPropertySet.Prop<?>> PROP_TYPES_MAP = getAllPropTypesMap(ALL_PROPS);
    public static final List<IOccProp<?>> ALL_OCC_PROPS;
    static {
        // Keeps only props that can be applied to occupants; plain Prop and ProfileFunctionProp
        // entries drop out.
        Collection<IOccProp<?>> props = theUtil.map(theUtil.filter(ALL_PROPS, IOccProp.class), p -> (IOccProp<?>) p);
        ALL_OCC_PROPS = new ArrayList<>(props);
        // Sorted once at class load; applyToOcc with a filter walks this order.
        OccProfileSim.sortOccProps(ALL_OCC_PROPS);
    }

    /**
     * Unseeded, so newSeed gives different seeds on each run.
     */
    private static final Random s_curveSeedGen = new Random();

    /**
     * Returns a random seed for a curve. Won't always use the same seed.
     */
    public static long newSeed() {
        return theUtil.randomSeed(s_curveSeedGen);
    }

    /**
     * Only PROP_SHAPE and PROP_SPACING are ordered relative to each other, with shape first
     * because the spacing callback reads occ.bodyShape; every other pair compares as equal.
     */
    public static void sortOccProps(List<? extends IOccProp<?>> props) {
        Collections.sort(props, (o1, o2) -> {
            if (o1 == PROP_SHAPE && o2 == PROP_SPACING) {
                return -1;
            }
            else if (o1 == PROP_SPACING && o2 == PROP_SHAPE) {
                return 1;
            }
            else {
                return 0;
            }
        });
    }

    /**
     * Holds only values set explicitly through setProperty, keyed by Prop.key; unset keys fall
     * back to the descriptor default in getProperty.
     */
    private Map<Object, Object> d_data = new ListMap<>();

    @Override
    public boolean equals(Object obj) {
        // Equality compares only explicit entries, so a profile that explicitly stores a default
        // value is not equal to one that leaves it unset.
        return obj == this || obj instanceof OccProfileSim && ((OccProfileSim) obj).d_data.equals(d_data);
    }

    @Override
    public int hashCode() {
        return d_data.hashCode();
    }

    private static LinkedHashMap<Object, IPropertySet.Prop<?>> getAllPropTypesMap(Collection<IPropertySet.Prop<?>> allProps) {
        LinkedHashMap<Object, IPropertySet.Prop<?>> types = new LinkedHashMap<>();
        for (IPropertySet.Prop<?> prop : allProps) {
            // put replaces any earlier descriptor with the same key, keeping the first insertion
            // position as LinkedHashMap does.
            types.put(prop.key, prop);
        }
        return types;
    }

    /**
     * Every IOccProp declared here is also an IPropertySet.Prop; for any other implementation the
     * assert fails when assertions are on, and the method returns null otherwise.
     */
    public <T> T getProp(IOccProp<T> prop) {
        assert prop instanceof IPropertySet.Prop;
        if (prop instanceof IPropertySet.Prop<?>) {
            return getProperty((IPropertySet.Prop<T>) prop);
        }
        else {
            return null;
        }
    }

    /**
     * Reports false for an IOccProp that is not an IPropertySet.Prop; otherwise it delegates to
     * the key check below.
     */
    public <T> boolean isDefined(IOccProp<T> prop) {
        assert prop instanceof IPropertySet.Prop;
        if (!(prop instanceof IPropertySet.Prop<?>)) {
            return false;
        }
        return isDefined((IPropertySet.Prop<T>) prop);
    }

    public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
        // True only for explicit entries; a property still on its default reports false even
        // though getProperty returns a value.
        return d_data.containsKey(prop.key);
    }

    /**
     * Interning cache for SlopeSpeed values: equal instances, as judged by SlopeSpeed.equals and
     * hashCode, collapse to one object while it is still referenced. The value is a WeakReference
     * so the entry does not keep its own key reachable.
     */
    private static final WeakHashMap<SlopeSpeed, WeakReference<SlopeSpeed>> s_slopeSpeedMap = new WeakHashMap<>();

    public <T> T getProperty(IPropertySet.Prop<T> prop) {
        if (prop instanceof SlopeSpeedProp) {
            SlopeSpeedProp sprop = ((SlopeSpeedProp) prop);
            // The fundamental sub-props hold an IProfileFunction, which is applied to this
            // profile; the default FromLevelFundamental returns PROP_FUNDAMENTAL's curve.
            SlopeSpeed sspeed = new SlopeSpeed(getProperty(sprop.fracUpProp),
                getProperty(sprop.fundUpProp).apply(this),
                getProperty(sprop.fracDownProp),
                getProperty(sprop.fundDownProp).apply(this));
            SlopeSpeed speed;
            // The cache is static and shared by all profiles and threads, so lookup and insertion
            // happen under one lock.
            synchronized (s_slopeSpeedMap) {
                WeakReference<SlopeSpeed> eref = s_slopeSpeedMap.get(sspeed);
                SlopeSpeed espeed = eref != null ? eref.get() : null;
                // A missing entry or a cleared reference both count as absent, and the freshly
                // built value is registered.
                if (espeed == null)
                    s_slopeSpeedMap.put(sspeed, new WeakReference<>(sspeed));
                speed = espeed != null ? espeed : sspeed;
            }
            // Callers get the cached instance when one exists, so equal slope speeds from
            // different profiles are the same object.
            return (T) speed;
        }
        else if (d_data.containsKey(prop.key)) {
            return (T) d_data.get(prop.key);
        }
        else {
            // An unset key returns the descriptor's default object itself, shared by every profile
            // that leaves it unset.
            return prop.defVal;
        }
    }

    public <T> void applyToOcc(Occupant occ, Random rgen, long seed, IOccProp<T> prop, KB kb) {
        assert prop instanceof IPropertySet.Prop;
        // The value comes from getProperty, so an unset prop applies its default and a
        // SlopeSpeedProp applies the assembled SlopeSpeed.
        prop.apply(occ, rgen, seed, getProperty((IPropertySet.Prop<T>) prop), kb);
    }

    public void applyToOcc(Occupant occ, Random rgen, long seed, Predicate<? super IOccProp<?>> filter, KB kb) {
        // Applies matching props in ALL_OCC_PROPS order; since each draw reseeds rgen, skipping
        // props through the filter does not change the values drawn for the rest.
        ALL_OCC_PROPS.stream().filter(filter).forEach(prop -> applyToOcc(occ, rgen, seed, prop, kb));
    }

    /**
     * Instance form: reads the profile's value for prop and samples it with that prop's seed.
     */
    public <T> T getDistVal(Prop<? extends IDistributedVal<T>> prop, Random rand, long baseSeed) {
        return getDistVal(getProperty(prop), prop.seed, rand, baseSeed);
    }

    public static <T> T getDistVal(IDistributedVal<T> distVal, long propSeed, Random rand, long baseSeed) {
        // A null distribution yields null without touching rand.
        if (distVal == null) {
            return null;
        }
        else {
            // XOR with the prop seed gives each property its own repeatable stream for one
            // occupant seed; a prop built with seed 0 just uses baseSeed.
            long newSeed = (baseSeed) ^ propSeed;
            // The caller's Random is reseeded in place, so its previous state is discarded.
            rand.setSeed(newSeed);
            return distVal.getValue(rand);
        }
    }

    /**
     * Samples the spacing curve with PROP_SPACING's seed, the same draw the PROP_SPACING callback
     * makes.
     */
    public UnitDouble getSpacingVal(Random rand, long baseSeed) {
        Spacing spacing = getProperty(PROP_SPACING);
        assert spacing != null;
        long newSeed = (baseSeed) ^ PROP_SPACING.seed;
        rand.setSeed(newSeed);
        return spacing.val.getValue(rand);
    }

    /**
     * Turns the drawn spacing value into a comfort distance with the profile's SpacingType; for
     * COMFORT_DIST occRadius is ignored.
     */
    public UnitDouble getComfortDistance(Random rand, long baseSeed, UnitDouble occRadius) {
        Spacing spacing = getProperty(PROP_SPACING);
        UnitDouble spacingVal = getSpacingVal(rand, baseSeed);
        return spacing.type.comfortDist.get(occRadius, spacingVal);
    }

    /**
     * Keys that are not IPropertySet.Prop are ignored without error.
     */
    public <T> void setProperty(Object property, T value) {
        if (property instanceof IPropertySet.Prop<?>) {
            setProperty((IPropertySet.Prop<T>) property, value);
        }
    }

    public <T> void setProperty(IPropertySet.Prop<T> prop, T value) {
        // Any value, including null, becomes an explicit entry; a stored null then hides the
        // default in getProperty.
        d_data.put(prop.key, value);
    }

    public String getName() {
        return getProperty(PROP_NAME);
    }

    public void setName(String name) {
        setProperty(PROP_NAME, name);
    }

    @Override
    public String toString() {
        return "OccProfile[name=" + getName() + "]";
    }

    /**
     * Counts explicit entries only, not the number of properties in effect.
     */
    public int getNumLocal() {
        return d_data.size();
    }

    /**
     * Builds a resource path from a model name: bea("X") returns "md5/X/X.bea".
     */
    private static String bea(String name) {
        return String.format("md5/%1$s/%1$s.bea", name);
    }

    /**
     * Default avatar set; PROP_OCCMODEL builds a Urn from it, so each occupant draws one of these
     * paths.
     */
    public static Collection<String> getDefaultAvatars() {
        return Arrays.asList(
            bea("BMan0001"),
            bea("BMan0002"),
            bea("BMan0003"),
            bea("BMan0012"),
            bea("BWom0001"),
            bea("BWom0002"),
            bea("BWom0011"),
            bea("CMan0001"),
            bea("CMan0002"),
            bea("CMan0003"),
            bea("CMan0012"),
            bea("CWom0001"),
            bea("CWom0018"),
            bea("CWom0019"));
    }

    /**
     * The same model names as getDefaultAvatars, without the path wrapping.
     */
    public static Collection<String> getDefault3dModels() {
        return Arrays.asList(
            "BMan0001",
            "BMan0002",
            "BMan0003",
            "BMan0012",
            "BWom0001",
            "BWom0002",
            "BWom0011",
            "CMan0001",
            "CMan0002",
            "CMan0003",
            "CMan0012",
            "CWom0001",
            "CWom0018",
            "CWom0019");
    }

    /*****************************************************************************
     * Begin: Data containers
     ****************************************************************************/
    public static class Prop<T> extends IPropertySet.Prop<T> implements Serializable {

        static final long serialVersionUID = 1;

        /**
         * XORed with the occupant seed before sampling; props built with the shorter constructor
         * use 0.
         */
        public final long seed;
        /**
         * Marks whether the property is geometric; the shape, orientation, requires-assistance and
         * restricted-components props set it.
         */
        public final boolean geometric;
        /**
         * Declared value type, checked by isAssignableFrom; it can be a supertype of T, such as
         * IUrn for IUrn<Boolean>.
         */
        private Class<? super T> clazz;

        public Prop(String name, T defVal, boolean geometric, Class<? super T> clazz) {
            this(name, 0, defVal, geometric, clazz);
        }

        public Prop(String name, long seed, T defVal, boolean geometric, Class<? super T> clazz) {
            super(name, defVal);
            this.seed = seed;
            this.geometric = geometric;
            this.clazz = clazz;
        }

        /**
         * Decided from the default's runtime type, so a prop counts as distributed only when its
         * default is a curve or urn.
         */
        public boolean isDistributed() {
            return defVal instanceof IDistributedVal;
        }

        /**
         * Wraps one value as a distribution of the same kind as the default: a single-element Urn
         * for urn props, a ConstantCurve for curve props (val must then be a UnitDouble), and null
         * for anything else.
         */
        public <T2> IDistributedVal<T2> newDistConstant(T2 val) {
            if (defVal instanceof IUrn) {
                return new Urn(Collections.singleton(val));
            }
            else if (defVal instanceof ICurve) {
                assert defVal instanceof ICurve && val instanceof UnitDouble;
                return (IDistributedVal<T2>) new ConstantCurve((UnitDouble) val);
            }
            else {
                return null;
            }
        }

        @Override
        public String toString() {
            return "[OccProfile.Prop:" + key + "]";
        }

        public boolean isAssignableFrom(Class<?> clazz) {
            // True when the declared type is the argument or a subtype of it. Example: clazz
            // ICurve with the argument Object gives true; with the argument String gives false.
            return this.clazz != null && clazz.isAssignableFrom(this.clazz);
        }
    }

    public static class OccProp<T> extends Prop<T> implements IOccProp<T> {

        static final long serialVersionUID = 1;

        /**
         * Callback that turns the profile value into occupant fields; apply passes this prop so
         * the callback can read its seed.
         */
        public final ApplyToOcc<T> applyToOcc;

        public OccProp(String name, T defVal, boolean geometric, Class<? super T> clazz, ApplyToOcc<T> applyToOcc) {
            this(name, 0, defVal, geometric, clazz, applyToOcc);

        }

        public OccProp(String name, long seed, T defVal, boolean geometric, Class<? super T> clazz, ApplyToOcc<T> applyToOcc) {
            super(name, seed, defVal, geometric, clazz);
            this.applyToOcc = applyToOcc;
        }

        @Override
        public void apply(Occupant occ, Random rgen, long seed, T value, KB kb) {
            applyToOcc.apply(rgen, this, value, occ, seed, kb);
        }
    }

    /**
     * Adds only a stored default unit; the value handling is the same as OccProp.
     */
    public static class UnitDoubleOccProp extends OccProp<UnitDouble> {

        public final Unit defaultUnit;

        public UnitDoubleOccProp(String name, long seed, UnitDouble defVal, boolean geometric, Class<? super UnitDouble> clazz, ApplyToOcc<UnitDouble> applyToOcc, Unit defaultUnit) {
            super(name, seed, defVal, geometric, clazz, applyToOcc);
            this.defaultUnit = defaultUnit;
        }
    }

    /**
     * Marks a prop whose stored value may be null; nullValue records what null stands for, and
     * NULL_KEY is the string name for that case.
     */
    public static class NullableProp<T> extends OccProp<T> {

        public static final String NULL_KEY = "null";

        public final T nullValue;

        public NullableProp(String name, long seed, T defVal, boolean geometric, Class<? super T> clazz, ApplyToOcc<T> applyToOcc, T nullValue) {
            super(name, seed, defVal, geometric, clazz, applyToOcc);
            this.nullValue = nullValue;
        }
    }

    public interface IOccProp<T> {

        /**
         * Implemented by OccProp and Function1dProp; value is the profile's resolved value, and
         * seed is the occupant's base seed, not the prop seed.
         */
        void apply(Occupant occ, Random rgen, long seed, T value, KB kb);
    }

    private interface ApplyToOcc<T> {

        /**
         * Gets the prop as well as the value, so callbacks can reach prop.seed for their own
         * draws.
         */
        void apply(Random rgen, Prop<T> prop, T value, Occupant occ, long seed, KB kb);
    }

    private interface ApplyDoubleToOcc {

        void accept(Occupant occ, double value);
    }

    /**
     * Dimensionless constant curve, used for factors such as slow and time factors.
     */
    private static final ConstantCurve cc(double val) {
        return cc(val, Unit.ONE);
    }

    private static final ConstantCurve cc(double val, Unit unit) {
        return new ConstantCurve(new UnitDouble(val, unit));
    }

    private static final int CROSSOVER_SIZE = 5;

    /**
     * Samples the curve with the prop seed, converts to the given unit and hands the raw double to
     * the setter; the value must be non-null, since a null curve gives a null sample.
     */
    private static <T extends ICurve> ApplyToOcc<T> applyCurveToOcc(Unit unit, ApplyDoubleToOcc doubleToOcc) {
        return (rgen, prop, value, occ, seed, kb) -> doubleToOcc.accept(occ, OccProfileSim.getDistVal(value, prop.seed, rgen, seed).get(unit));
    }

    /**
     * Like applyCurveToOcc, but a null curve yields NaN instead of a sample.
     */
    private static <T extends ICurve> ApplyToOcc<T> applyNullableCurveToOcc(Unit unit, ApplyDoubleToOcc doubleToOcc) {
        return (rgen, prop, value, occ, seed, kb) -> doubleToOcc.accept(occ, value != null ? OccProfileSim.getDistVal(value, prop.seed, rgen, seed).get(unit) : Double.NaN);
    }

    /**
     * Passes the stored value unchanged with no random draw, so every occupant gets the same
     * object.
     */
    private static <T> ApplyToOcc<T> applyDirectToOcc(BiConsumer<Occupant, T> setter) {
        return (rgen, prop, value, occ, seed, kb) -> setter.accept(occ, value);
    }

    /**
     * Samples the urn or curve with the prop seed and passes the drawn item, not the distribution.
     */
    private static <T, T2 extends IDistributedVal<T>> ApplyToOcc<T2> applyDistToOcc(BiConsumer<Occupant, T> setter) {
        return (rgen, prop, value, occ, seed, kb) -> setter.accept(occ, OccProfileSim.getDistVal(value, prop.seed, rgen, seed));
    }

    /**
     * Each fundamental prop offers the SFPE curve with a 0.15 floor as a predefined choice
     * whatever its own default; stair and ramp fundamentals pass a null default and null callback.
     */
    private static Function1dProp newFundamentalProp(String name, String desc, String longDesc, IFunction1d defVal, BiConsumer<Occupant, IFunction1d> applyToOcc) {
        // piecewise
        Pair<String, IFunction1d>[] predef = new Pair[]{new Pair("SFPE", getSFPEFundamentalCurve(0.15))};
        return new Function1dProp(name, defVal, applyToOcc, desc, longDesc, new UnitDouble[]{
                                      new UnitDouble(0d, Unit.ONE),
                                      new UnitDouble(0d, Unit.ONE),
                                      null,
                                      null},
                                  predef);
    }

    /**
     * Slope props offer their default function under the SFPE label.
     */
    private static Function1dProp newSlopeProp(String name, String desc, String longDesc, IFunction1d defFunction, BiConsumer<Occupant, IFunction1d> applyToOcc) {
        Pair<String, IFunction1d>[] predefs = new Pair[]{new Pair("SFPE", defFunction)};
        return new Function1dProp(name, defFunction, applyToOcc, desc, longDesc, new UnitDouble[]{
                                      new UnitDouble(0d, Unit.ONE),
                                      null,
                                      new UnitDouble(0d, Unit.ONE),
                                      null
                                  }, predefs);
    }

    /**
     * Like newSlopeProp, but the first bound comes from SIUS.newud and the single predefined
     * choice is labelled Fridolf.
     */
    private static Function1dProp newVisibilityProp(String name, String desc, String longDesc, IFunction1d defFunction, BiConsumer<Occupant, IFunction1d> applyToOcc) {
        Pair<String, IFunction1d>[] predefs = new Pair[]{new Pair("Fridolf", defFunction)};
        return new Function1dProp(name, defFunction, applyToOcc, desc, longDesc, new UnitDouble[]{
                                      SIUS.newud(0d, 0),
                                      null,
                                      new UnitDouble(0d, Unit.ONE),
                                      null
                                  }, predefs);
    }

    private static IFunction1d getDefaultFridolfVisibilityCurve() {
        // Uses the average of the default maximum speed curve, 1.19 m/s for the constant default.
        return getFridolfVisibilityCurve(PROP_MAXVEL.defVal.getAvg());
    }

    private static IFunction1d getFridolfVisibilityCurve(UnitDouble maxVel) {
        List<Double> xEntr = new ArrayList<>();
        List<Double> yEntr = new ArrayList<>();
        double last_x = 3.0;
        double last_y = 1.0;
        // Floor for the speed factor, the fraction of maxVel that leaves 0.2 m/s; 1.19 m/s gives
        // about 0.168.
        double minFactor = 0.2 / maxVel.get(SI.METER.divide(SI.SECOND));
        // line of slope 0.34 through (last_x, last_y)
        double y_intercept = -0.020000000000000018;
        // Solves 0.34x + y_intercept = minFactor; with minFactor 0.168 this is about 0.553, giving
        // points (0, 0.168), (0.553, 0.168) and (3.0, 1.0).
        double x_min = (minFactor - y_intercept) / 0.34;
        // The flat starting point at x 0 is added only when the ramp starts right of zero, which
        // happens while minFactor is above 0.02.
        if (x_min > 0.0) {
            xEntr.add(0.0);
            yEntr.add(minFactor);
        }
        xEntr.add(x_min);
        yEntr.add(minFactor);
        xEntr.add(last_x);
        yEntr.add(last_y);
        return new PiecewiseFunction1d(xEntr.stream().mapToDouble(Double::doubleValue).toArray(),
                                       yEntr.stream().mapToDouble(Double::doubleValue).toArray(), false);
    }

    public static class Function1dProp extends IPropertySet.Prop<IFunction1d> implements IOccProp<IFunction1d> {

        public final String desc;
        public final String longDesc;
        public Pair<String, IFunction1d>[] predef;
        public UnitDouble[] bounds;
        public final BiConsumer<Occupant, IFunction1d> applyToOcc;

        public Function1dProp(Object key, IFunction1d defVal, BiConsumer<Occupant, IFunction1d> applyToOcc, String desc, String longDesc, Pair<String, IFunction1d>... predef) {
            // Without explicit bounds all four entries are null.
            this(key, defVal, applyToOcc, desc, longDesc, new UnitDouble[]{null, null, null, null}, predef);
        }

        public Function1dProp(Object key, IFunction1d defVal, BiConsumer<Occupant, IFunction1d> applyToOcc, String desc, String longDesc, UnitDouble[] bounds,
                              Pair<String, IFunction1d>... predef) {
            super(key, defVal);
            this.desc = desc;
            this.longDesc = longDesc;
            this.predef = predef;
            this.bounds = bounds;
            this.applyToOcc = applyToOcc;
        }

		@Override
		public void apply(Occupant occ, Random rgen, long seed, IFunction1d value, KB kb) {
			// A null callback makes apply do nothing, which is how the slope, visibility and
			// nested fundamental props behave.
			if (applyToOcc != null) {
				applyToOcc.accept(occ, value);
			}
		}
    }

    /**
     * Produces a speed-density curve from a whole profile, letting stair and ramp fundamentals
     * either follow the profile's level curve or hold a fixed one.
     */
    public interface IProfileFunction extends Function<OccProfileSim, IFunction1d> {
    }

    /**
     * Singleton that defers to PROP_FUNDAMENTAL, so changing the level curve also changes every
     * slope fundamental left on this default.
     */
    public static class FromLevelFundamental implements IProfileFunction, Serializable {

        static final long serialVersionUID = 1;

        public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();

        private FromLevelFundamental() {
        }

        @Override
        public IFunction1d apply(OccProfileSim profile) {
            return profile.getProperty(PROP_FUNDAMENTAL);
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this;
        }

        /**
         * Replaces each deserialized copy with INSTANCE, so the identity-based equals still holds
         * after a round trip.
         */
        public Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    public static class ConstProfileFunction implements IProfileFunction, Serializable {

        static final long serialVersionUID = 1;

        public final IFunction1d function;

        public ConstProfileFunction(IFunction1d fund) {
            function = fund;
        }

        @Override
        public IFunction1d apply(OccProfileSim profile) {
            return function;
        }

        @Override
        public boolean equals(Object obj) {
            // Equal when the wrapped functions are equal; hashCode mixes a fixed mask with the
            // function's hash to stay consistent with this.
            return obj == this || obj instanceof ConstProfileFunction && ((ConstProfileFunction) obj).function.equals(function);
        }

        @Override
        public int hashCode() {
            return 0x01908f3e ^ function.hashCode();
        }
    }

    /**
     * Uses the wrapped Function1dProp's key, so both descriptors address the same d_data entry;
     * the default is FromLevelFundamental.INSTANCE.
     */
    public static class ProfileFunctionProp extends IPropertySet.Prop<IProfileFunction> {

        public final Function1dProp fprop;

        public ProfileFunctionProp(Function1dProp fprop) {
            super(fprop.key, FromLevelFundamental.INSTANCE);
            this.fprop = fprop;
        }
    }

    public static class SlopeSpeedProp extends OccProp<SlopeSpeed> {

        public final Function1dProp fracUpProp;
        public final ProfileFunctionProp fundUpProp;
        public final Function1dProp fracDownProp;
        public final ProfileFunctionProp fundDownProp;
        public final BiConsumer<Occupant, SlopeSpeed> setter;

        public SlopeSpeedProp(Function1dProp upFracProp, ProfileFunctionProp upFundProp, Function1dProp downFracProp, ProfileFunctionProp downFundProp, BiConsumer<Occupant, SlopeSpeed> setter) {
            // The callback ignores the prop and passes the assembled SlopeSpeed to setter.
            super("", null, false, SlopeSpeed.class, (rgen, prop, value, occ, seed, kb) -> setter.accept(occ, value));
            this.fracUpProp = upFracProp;
            this.fundUpProp = upFundProp;
            this.fracDownProp = downFracProp;
            this.fundDownProp = downFundProp;
            this.setter = setter;
        }
    }

    /**
     * Returns a two-point piecewise curve: 1 at density 0.55 falling to ymin at density xmin.
     */
    public static IFunction1d getSFPEFundamentalCurve(double ymin) {
        // piecewise SFPE: factor 1 up to density 0.55, then falling linearly with slope m down to ymin
        double a = 0.266;
        double m = -0.31158486587794304;

        // Intercept of the line with slope m through (0.55, 1); for the given m it is about
        // 1.1714.
        double b = 1 - m * 0.55;

        // Density where the line reaches ymin; ymin 0.15 gives (0.15 - 1.1714) / m, about 3.278.
        double xmin = (ymin - b) / m;
        double[] x = new double[]{0.55, xmin};
        double[] y = new double[]{1, ymin};
        return new PiecewiseFunction1d(x, y, false);
    }

    /*****************************************************************************
     * Begin: Geometry
     ****************************************************************************/
    public static interface IShapeGen {

        /**
         * Called once per occupant with the occupant seed; the other methods describe the whole
         * range of shapes the generator can produce without drawing.
         */
        public IAgentBodyShape generateShape(Occupant occ, Random rgen, long seed, KB kb);

        public double[] getWidthRange(boolean forGeometry);

        public double getProjectedArea(boolean isMin, boolean forGeometry);

        public void getAllShapes(Consumer<? super IAgentBodyShape> shapes);

        public void getAllWidths(boolean forGeometry, DoubleConsumer result);
    }

    public static class PolyShapeGen implements IShapeGen, Serializable {

        static final long serialVersionUID = 1;

        public final VehicleBody shape;

        public PolyShapeGen(VehicleBody shape) {
            this.shape = shape;
        }

        @Override
        public int hashCode() {
            return 0x0077a9f8 ^ shape.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || obj instanceof PolyShapeGen && ((PolyShapeGen) obj).shape.equals(shape);
        }

        @Override
        public IAgentBodyShape generateShape(Occupant occ, Random rgen, long seed, KB kb) {
            // Builds a polygon at the occupant's location and orientation; the shape is fixed, so
            // rgen, seed and kb are unused.
            return new PolygonShape(occ.loc, occ.orient, occ.id, shape);
        }

        @Override
        public double[] getWidthRange(boolean forGeometry) {
            // Width comes from twice radiusUnattached and is the same for both ends of the range
            // and for geometry.
            double width = shape.radiusUnattached * 2;
            return new double[]{width, width};
        }

        @Override
        public double getProjectedArea(boolean isMin, boolean forGeometry) {
            return shape.area;
        }

        @Override
        public void getAllShapes(Consumer<? super IAgentBodyShape> shapes) {
            // One template shape at the origin facing +x with id -1, since no occupant owns it.
            shapes.accept(new PolygonShape(new Point3d(), new Vector3d(1, 0, 0), -1, shape));
        }

        @Override
        public void getAllWidths(boolean forGeometry, DoubleConsumer result) {
            result.accept(shape.radiusUnattached * 2);
        }
    }

    public static class CylShapeGen implements IShapeGen, Serializable {

        static final long serialVersionUID = 1;

        public final ICurve shoulderWidth;
        public final UnitDouble geomWidth;
        public final ICurve height;

        public CylShapeGen(ICurve shoulderWidth, UnitDouble geomWidth, ICurve height) {
            this.shoulderWidth = shoulderWidth;
            this.height = height;
            this.geomWidth = geomWidth;
        }

        @Override
        public int hashCode() {
            return 0x000a23be ^ Objects.hash(shoulderWidth, geomWidth, height);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            else if (!(obj instanceof CylShapeGen)) {
                return false;
            }
            CylShapeGen cyl = (CylShapeGen) obj;
            return shoulderWidth.equals(cyl.shoulderWidth) && Objects.equals(geomWidth, cyl.geomWidth) && height.equals(cyl.height);
        }

        @Override
        public IAgentBodyShape generateShape(Occupant occ, Random rgen, long seed, KB kb) {
            // Draws shoulder width with a fixed seed mask and halves it; the default 0.4558 m
            // gives radius 0.2279 m.
            double radius = 0.5 * getDistVal(shoulderWidth, 70367L, rgen, seed).get(SI.METER);
            double geomRadius = radius;
            // The separate geometry radius takes effect only when geomWidth is set and the
            // reactive_steering parameter is on; otherwise it equals the body radius.
            if (geomWidth != null && kb.getParams().reactive_steering) {
                geomRadius = 0.5 * geomWidth.get(SI.METER);
            }
            // Height uses its own seed mask, so it is drawn independently of the shoulder width.
            double height = getDistVal(this.height, 4823856332702527L, rgen, seed).get(SI.METER);
            return new CylinderShape(occ.loc, radius, geomRadius, height, occ.orient, occ.id);
        }

        @Override
        public double[] getWidthRange(boolean forGeometry) {
            // A set geometry width wins for geometry queries; otherwise the range spans the
            // shoulder curve's minimum and maximum.
            if (forGeometry && geomWidth != null) {
                double width = geomWidth.get(SI.METER);
                return new double[]{width, width};
            }
            else {
                return new double[]{shoulderWidth.getMin().getValue(SI.METER), shoulderWidth.getMax().getValue(SI.METER)};
            }
        }

        @Override
        public double getProjectedArea(boolean isMin, boolean forGeometry) {
            double r;
            if (forGeometry && geomWidth != null) {
                r = geomWidth.get(SI.METER) * 0.5;
            }
            else {
                r = isMin ? 0.5 * shoulderWidth.getMin().get(SI.METER) : 0.5 * shoulderWidth.getMax().get(SI.METER);
            }
            // Area of a circle with radius r; the default 0.4558 m width gives about 0.163 m².
            return Math.PI * r * r;
        }

        @Override
        public void getAllShapes(Consumer<? super IAgentBodyShape> shapes) {
            // A single template at the largest shoulder width and height, at the origin facing +x
            // with id -1.
            double radius = 0.5 * shoulderWidth.getMax().get(SI.METER);
            shapes.accept(new CylinderShape(new Point3d(), radius, (geomWidth != null ? geomWidth.get(SI.METER) * 0.5 : radius), height.getMax().get(SI.METER), new Vector3d(1, 0, 0), -1));
        }

        @Override
        public void getAllWidths(boolean forGeometry, DoubleConsumer result) {
            if (forGeometry && geomWidth != null) {
                result.accept(geomWidth.get(SI.METER));
            }
            else {
                // Reports the maximum first, then the minimum and average only where they differ
                // from it; a constant width reports one value.
                double max = shoulderWidth.getMax().get(SI.METER),
                    min = shoulderWidth.getMin().get(SI.METER),
                    avg = shoulderWidth.getAvg().get(SI.METER);
                result.accept(max);
                if (min != max) {
                    result.accept(min);
                }
                if (avg != max) {
                    result.accept(avg);
                }
            }
        }
    }

    /*****************************************************************************
     * Begin: Comfortable Spacing
     ****************************************************************************/
    public enum SpacingType {
        /**
         * The spacing value is used directly as the comfort distance; the radius is ignored.
         */
        COMFORT_DIST("Comfort Distance", (occRadius, cdist) -> cdist),
        /**
         * The spacing value is read as a density in people per square metre and converted with the
         * occupant radius.
         */
        DENSITY("From Queue Density", (occRadius, density) ->
            new UnitDouble(
                getComfortDistanceFromDensity(density.getValue(Unit.ONE.divide(SI.METER.pow(2))),
                                              occRadius.getValue(SI.METER)), SI.METER)),
        /**
         * The value is an area per person, inverted into a density first: 2 m² gives 0.5 per m².
         */
        AREA("From Queue Area", (occRadius, area) ->
            new UnitDouble(
                getComfortDistanceFromDensity(1d / area.getValue(SI.METER.pow(2)),
                                              occRadius.getValue(SI.METER)), SI.METER));

        public final String desc;
        public final ComfortDistFunc comfortDist;

        private SpacingType(String desc, ComfortDistFunc gcd) {
            this.desc = desc;
            this.comfortDist = gcd;
        }
    }

    private static double getComfortDistanceFromDensity(double d, double r) {
        // 2 / (sqrt(d) × 12^0.25) is the center spacing of a hexagonal packing at density d;
        // subtracting the diameter leaves the gap, floored at 0. Example: d 1, r 0.2279 gives
        // 1.0746 - 0.4558, about 0.619 m.
        return Math.max(2 / (Math.sqrt(d) * Math.pow(12, 0.25)) - 2 * r, 0);
    }

    private interface ComfortDistFunc {

        UnitDouble get(UnitDouble occRadius, UnitDouble spacingVal);
    }

    public static class Spacing implements Serializable {

        static final long serialVersionUID = 1;

        public final SpacingType type;
        public final ICurve val;

        public Spacing(SpacingType type, ICurve val) {
            this.type = type;
            this.val = val;
        }

        @Override
        public boolean equals(Object o) {
            // Equal when the type matches and the curves are equal; hashCode mixes both fields,
            // consistent with this.
            return o == this || o instanceof Spacing && ((Spacing) o).type == type && ((Spacing) o).val.equals(val);
        }

        @Override
        public int hashCode() {
            return 0x0a234ff3e ^ Objects.hash(type, val);
        }

        @Override
        public String toString() {
            // Shows the type's label with the curve, for example "Comfort Distance=" followed by
            // the curve's text.
            String desc = type.desc;
            return String.format("%s=%s", desc, val.toString());
        }
    }

    /**
     * Mutable per-occupant countdown: the remaining time starts at the maximum, is reduced by
     * elapsed time and can be reset.
     */
    public static class ElevatorWaitTime implements Serializable {

        static public final long serialVersionUID = 1L;

        final public double maxWaitTime;

        private double remainingWaitTime;

        public ElevatorWaitTime(double maxWaitTime) {
            this.maxWaitTime = maxWaitTime;
            this.remainingWaitTime = maxWaitTime;
        }

        public void decreaseRemainingWaitTime(double dt) {
            // No lower bound, so the remaining time can go negative; canWait only checks whether
            // it is above zero.
            remainingWaitTime -= dt;
        }

        public boolean canWait() {
            return remainingWaitTime > 0;
        }

        public void reset() {
            remainingWaitTime = maxWaitTime;
        }

        @Override
        public String toString() {
            return "[rem: " + remainingWaitTime + " s, max: " + maxWaitTime + " s]";
        }
    }

    /**
     * Empty when the descriptor is not this class's Prop, such as a Function1dProp or
     * ProfileFunctionProp.
     */
    public static <T> Optional<Prop<T>> toProfProp(IPropertySet.Prop<T> prop) {
        return prop instanceof Prop<?> ? Optional.of((Prop<T>) prop) : Optional.empty();
    }

    /**
     * A node set with a mode: reject forbids the listed nodes, otherwise only they are allowed;
     * elevatorsFromBehavior adjusts how elevator nodes are treated. The default is an empty reject
     * list, which restricts nothing.
     */
    public static class CompRestrictions implements Serializable {

        static final long serialVersionUID = 1;

        public Set<ANode> nodes;
        public boolean reject;
        public boolean elevatorsFromBehavior;

        public CompRestrictions(Set<ANode> nodes, boolean reject, boolean elevatorsFromBehavior) {
            this.nodes = nodes;
            this.reject = reject;
            this.elevatorsFromBehavior = elevatorsFromBehavior;
        }

        public CompRestrictions() {
            this.nodes = new HashSet<>();
            this.reject = true;
            this.elevatorsFromBehavior = false;
        }

        public Predicate<WingedEdge> getRestrictedDoorsFilter() {
            // The door filter uses the node set in the chosen mode and ignores
            // elevatorsFromBehavior.
            return EdgeFilters.filterDoors(reject ? Filters.reject(nodes) : Filters.accept(nodes));
        }

        public Predicate<Tri> getRestrictedCompsFilter(IGoal currentGoal) {
            boolean isElevatorGoal = currentGoal instanceof ElevatorGoal;
            if (reject) {
                // In reject mode, while heading to an ElevatorGoal with elevatorsFromBehavior set,
                // elevator nodes pass even when listed.
                return TriFilters.filterNodes(isElevatorGoal && elevatorsFromBehavior ? Filters.reject(nodes).or(NodeFilters.acceptElevators()) : Filters.reject(nodes));
            }
            else {
                // In accept mode with elevatorsFromBehavior set, elevator nodes are excluded
                // unless the current goal is an ElevatorGoal.
                return TriFilters.filterNodes(!isElevatorGoal && elevatorsFromBehavior ? Filters.accept(nodes).and(NodeFilters.rejectElevators()) : Filters.accept(nodes));
            }
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof CompRestrictions)) {
                return false;
            }
            return reject == ((CompRestrictions) other).reject && elevatorsFromBehavior == ((CompRestrictions) other).elevatorsFromBehavior && nodes.equals(((CompRestrictions) other).nodes);
        }

        @Override
        public int hashCode() {
            // Combines the node set hash with small offsets for the two flags, consistent with
            // equals.
            return nodes.hashCode() + (reject ? 1 : 0) + (elevatorsFromBehavior ? 10 : 0);
        }

        /**
         * Merges another restriction into this one in place; a null argument changes nothing.
         */
        public void add(CompRestrictions otherCompRestrictions) {
            if (otherCompRestrictions == null) {
                return;
            }
            // Same mode: the lists are unioned, for example reject {A} plus reject {B} rejects {A,
            // B}.
            if (this.reject == otherCompRestrictions.reject) {
                this.nodes.addAll(otherCompRestrictions.nodes);
            }
            else {
                if (!this.reject) {
                    // Accepting {A, B} while the other rejects {B} leaves accept {A}.
                    this.nodes.removeAll(otherCompRestrictions.nodes);
                }
                else {
                    // Rejecting {A, B} while the other accepts {B, C} leaves accept {C}; a new set
                    // is built, so the other's set is not changed.
                    Set<ANode> newNodes = new HashSet<>(otherCompRestrictions.nodes);
                    newNodes.removeAll(this.nodes);
                    this.nodes = newNodes;
                }
                // Mixed modes always end in accept mode.
                this.reject = false;
            }
            // Elevator handling stays on once either side requests it.
            this.elevatorsFromBehavior |= otherCompRestrictions.elevatorsFromBehavior;
        }
    }

    /**
     * Holds temporary per-elevator door restrictions that start null, meaning unrestricted, until
     * added.
     */
    public static class DynamicCompRestrictions implements Serializable {

        static final long serialVersionUID = 1;

        private Map<IElevator, Set<WingedEdge>> tempElevatorRestrictions;

        public void addTempElevatorRestrictions(Map<IElevator, Set<WingedEdge>> newTempElevatorRestrictions) {
            if (newTempElevatorRestrictions == null) {
                return;
            }
            if (tempElevatorRestrictions == null) {
                // The first call copies the given map, so later changes to the caller's map are
                // not seen.
                tempElevatorRestrictions = new LinkedHashMap<>(newTempElevatorRestrictions);
            }
            else {
                for (IElevator el : newTempElevatorRestrictions.keySet()) {
                    // An elevator already present keeps its existing door set; the new set for it
                    // is ignored until clearTempElevatorRestrictions.
                    tempElevatorRestrictions.putIfAbsent(el, newTempElevatorRestrictions.get(el));
                }
            }
        }

        public void clearTempElevatorRestrictions() {
            tempElevatorRestrictions = null;
        }

        public Predicate<WingedEdge> getRestrictedDoorsFilter() {
            // With no temporary restrictions every door passes.
            Predicate<WingedEdge> filter = (tempElevatorRestrictions != null)
                ? EdgeFilters.restrictElevatorUseToFloor(tempElevatorRestrictions)
                : Predicates.alwaysTrue();
            return filter;
        }
    }

    public double[] getOccWidthRange(boolean forGeometry) {
        // Width queries delegate to the profile's shape generator, the default cylinder when
        // PROP_SHAPE is unset.
        IShapeGen shape = getProperty(PROP_SHAPE);
        return shape.getWidthRange(forGeometry);
    }

    public void getAllOccWidths(boolean forGeometry, DoubleConsumer allWidths) {
        IShapeGen shape = getProperty(PROP_SHAPE);
        shape.getAllWidths(forGeometry, allWidths);
    }

}
