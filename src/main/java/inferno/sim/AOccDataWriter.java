/*
 * Writes an occupant time history as CSV text. writeHeader emits two rows, column names and then
 * units, and writeFrame emits one row for one agent at one time. Eleven fixed columns come first,
 * then one 0/1 column per tag in list order, then one column per supported environment quantity.
 * Header and frames line up only if both get the same tag list and walk the same quantity map in
 * the same order. calcPossibleTags gathers the room tags plus every tag a behavior's TAG goals can
 * apply, which gives the candidates for the tag columns.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.ai.ChangeTagGoal;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javax.vecmath.Point3d;

import thunderheadeng.util.TriConsumer;

public abstract class AOccDataWriter implements IOccDataWriter {
    private static final long serialVersionUID = 1L;
    /**
     * Each static initializer below takes the next counter value in declaration order, so T is 0
     * and LOC_TYPE is 10, and s_numCols ends at 11; reordering these lines reorders the CSV
     * columns.
     */
    private static int s_col = 0;
    private static final int T = s_col++; // time
    private static final int ID = s_col++; // occupant id
    private static final int NAME = s_col++;
    private static final int ACTIVE = s_col++;
    private static final int X = s_col++;
    private static final int Y = s_col++;
    private static final int Z = s_col++;
    private static final int V = s_col++;
    private static final int DIST = s_col++;
    private static final int LOC = s_col++;
    private static final int LOC_TYPE = s_col++;
    private static final int s_numCols = s_col;

    /**
     * Zero or a negative outputTimeHistory turns the history off for that occupant.
     */
    protected static boolean testOutput(OccAgent agent) {
        return agent.getOcc().outputTimeHistory > 0;
    }

    protected static void writeHeader(PrintStream out, KB kb, List<Tag> tags) {
        // The lists are pre-filled so the fixed columns can be set by index; tag and quantity
        // columns are then appended after them.
        List<String> h1 = initList(s_numCols, "");
        List<String> h2 = initList(s_numCols, "");
        TriConsumer<Integer, String, String> add = (col, name, unit) -> {
            h1.set(col, name);
            h2.set(col, unit);
        };
        add.accept(T, "t", "s");
        add.accept(ID, "id", "");
        add.accept(NAME, "name", "");
        add.accept(ACTIVE, "active", "");
        add.accept(X, "x", "m");
        add.accept(Y, "y", "m");
        add.accept(Z, "z", "m");
        add.accept(V, "v", "m/s");
        add.accept(DIST, "distance", "m");
        add.accept(LOC, "location", "");
        add.accept(LOC_TYPE, "terrain type", "");
        for (Tag tag : tags) {
            h1.add(tag.name);
            h2.add("");
        }
        OccEnvData occEnv = kb.getOccEnvData();
        Map<String, OccEnvData.QInfo> quantities = occEnv.getSupportedQuantities();
        for (OccEnvData.QInfo qi : quantities.values()) {
            h1.add(qi.fdsName);
            h2.add(qi.unit);
        }
        // Every header cell is quoted, so an empty unit becomes "" rather than nothing.
        UnaryOperator<String> quoter = AOccDataWriter::escape;
        h1.replaceAll(quoter);
        h2.replaceAll(quoter);
        out.println(String.join(",", h1));
        out.println(String.join(",", h2));
        out.flush();
    }

    /**
     * Every slot holds the same initVal reference.
     */
    protected static <T> List<T> initList(int size, T initVal) {
        List<T> items = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            items.add(initVal);
        }
        return items;
    }

    /**
     * Results are merged into the caller's set, so a tag reachable from several sources appears
     * once.
     */
    protected static void calcPossibleTags(KB kb, Collection<OccAgent> occs, Set<Tag> tags) {
        tags.addAll(kb.getRoomTags());
        for (OccAgent oa : occs) {
            getPossibleTags(oa.getOcc().behavior, tags);
        }
    }

    /**
     * Only goals whose operator is TAG contribute; other operators add nothing here.
     */
    protected static void getPossibleTags(BehaviorSim behavior, Set<Tag> tags) {
        for (ChangeTagGoal goal : behavior.deepFlatten(ChangeTagGoal.class)) {
            if (goal.operator == ChangeTagGoal.Op.TAG) {
                tags.addAll(goal.tags);
            }
        }
    }

    protected static void writeFrame(PrintStream out, KB kb, double t, OccAgent oa, List<Tag> tags) {
        String name = oa.getOcc().name;
        ANode node = oa.getOcc().curNode;
        String location = node == null ? "" : node.name;
        // With no current node, the row shows an empty location and the OPEN terrain description.
        String locationType = Tri.Terrain.OPEN.description;
        if (node != null) {
            locationType = node.getTerrain().description;
        }
        // Slots start as null, and each fixed column is set below before the row is joined.
        List<String> data = initList(s_numCols, null);
        BiConsumer<Integer, Object> set = (col, val) -> data.set(col, format(val));
        Consumer<Object> add = val -> data.add(format(val));
        set.accept(T, t);
        set.accept(ID, oa.getId());
        set.accept(NAME, name);
        set.accept(ACTIVE, oa.isActive());
        Point3d displayPos = oa.getOcc().getDisplayLoc();
        set.accept(X, displayPos.x);
        set.accept(Y, displayPos.y);
        set.accept(Z, displayPos.z);
        set.accept(V, oa.getVel().length());
        set.accept(DIST, oa.getOcc().totalDistanceMeters);
        set.accept(LOC, location);
        set.accept(LOC_TYPE, locationType);
        // This check runs only with assertions enabled. It fails when the agent carries a
        // non-predefined tag that has no column.
        assert getUnexpectedTag(kb, oa, tags) == null : "The agent was tagged with an unexpected tag: "
                + getUnexpectedTag(kb, oa, tags);
        for (Tag tag : tags) {
            add.accept(tag.isTagged(oa));
        }
        OccEnvData occEnv = kb.getOccEnvData();
        Map<String, OccEnvData.QInfo> quantities = occEnv.getSupportedQuantities();
        Map<OccEnvData.QInfo, Double> envValues = occEnv.getValues(oa.getOcc());
        for (OccEnvData.QInfo qi : quantities.values()) {
            // At or after the FDS end time the environment columns are written empty, because
            // format(null) returns "".
            if (t < kb.getFdsOutputData().getEndTime()) {
                add.accept(envValues.get(qi));
            } else {
                add.accept(null);
            }
        }
        out.println(String.join(",", data));
    }

    /**
     * Returns the first tag that is not predefined, is on the agent and is absent from tags.
     * Returns null if there is none.
     */
    protected static Tag getUnexpectedTag(KB kb, OccAgent oa, List<Tag> tags) {
        for (Tag tag : kb.getTags()) {
            if (!tag.predefined && tag.isTagged(oa)) {
                if (!tags.contains(tag)) {
                    return tag;
                }
            }
        }
        return null;
    }

    protected static String strFormatValue(String printfStr, String nanStr, double value) {
        // Locale.ENGLISH forces a decimal point, so a value never brings in a comma that would
        // split a CSV field.
        return (Double.isNaN(value)) ? nanStr : String.format(Locale.ENGLISH, printfStr, value);
    }

    protected static String format(boolean v) {
        return v ? "1" : "0";
    }

    protected static String format(String s) {
        return escape(s);
    }

    protected static String format(int s) {
        return Integer.toString(s);
    }

    protected static String format(double v) {
        // "%f" gives six decimals, for example 1.5 becomes "1.500000"; NaN becomes a single space.
        return strFormatValue("%f", " ", v);
    }

    /**
     * The writeFrame lambdas pass values as Object, so overloads are picked here by runtime type.
     * Integer and other types fall through to toString, and null becomes an empty field.
     */
    protected static String format(Object o) {
        if (o instanceof Double) {
            return format(((Double) o).doubleValue());
        }
        if (o instanceof Boolean) {
            return format(((Boolean) o).booleanValue());
        }
        if (o instanceof String) {
            return format((String) o);
        }
        if (o == null) {
            return "";
        }
        return o.toString();
    }

    protected static String escape(String s) {
        // Embedded quotes are doubled and the whole value is wrapped, for example a"b becomes
        // "a""b".
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

}
