package inferno.sim.scripting;

import static org.junit.Assert.*;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.SimDriver;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptObj;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import thunderheadeng.util.TeciProps;

/** The model's scripts run during a simulation of the example model. */
public class ScriptHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String SRC = "var done = false;\n"
			+ "var Region = Java.type('inferno.data2.Region'), P = Java.type('javax.vecmath.Point3d'), Box = Java.type('thunderheadeng.geometry.AABox');\n"
			+ "var roomB = new Region('B', new Box(new P(6, 0, 0), new P(12, 5, 3)));\n"
			+ "sim.at(0, function() { engine.add('in B ' + agents.v1.findAll(roomB).size()); });\n"
			+ "sim.at(2, function() { engine.add('at ' + sim.time().toFixed(1)); });\n"
			+ "function onUpdate() {\n"
			+ "  var a = agents.v1.find('Staff 1');\n"
			+ "  if (a.isDone() && !done) { done = true; engine.add('done ' + a.getName()); }\n"
			+ "}\n"
			+ "function onExit() { engine.add('exit ' + agents.v1.findAll('Staff [0-9]').size() + ' ' + agents.v1.find('Nobody')); }\n";

	private static ScriptObj script(String name, String src) {
		ScriptObj s = new ScriptObj();
		s.setName(name);
		s.setScript(src);
		return s;
	}

	/**
	 * A script imported with the model sees the agents by name each update and in a region, its time
	 * events fire once at their times (run by the engine's time based events, its clock following the
	 * world's), and its onExit runs; JSON objects without scripts are passed over.
	 */
	@Test
	public void scriptSeesAgentsAndRunsCallbacks() throws Exception {
		MerlinData md = MerlinIO.readModel("examples/two_rooms.pth", new MerlinOIS.DecisionMaker());
		md.customScripts.add(script("watch", SRC));
		// This JSON object has no script, so it must add nothing to kb.getScripts().
		md.json.add(new JsonObj("settings", "{\"other\": 1}"));
		KB kb = SimDriver.importWorld(md, false, false);
		assertEquals(2, kb.getScripts().size());
		List<String> log = new ArrayList<>();
		ScriptHandler sh = new ScriptHandler(log, kb);
		for (String s : kb.getScripts())
			sh.init(s);
		kb.getParams().setOutputs(tmp.getRoot().getPath(), "two_rooms.pth");
		Engine e = new Engine(new TeciProps(new File(tmp.getRoot(), "none.properties")), kb, kb.getParams(), null);
		assertTrue(e.hasFutureTimeBasedEvents());
		// The engine's private loop steps are called through reflection. Scripts then run on the
		// engine's timing while SimDriver does the world steps.
		Method[] loop = { Engine.class.getDeclaredMethod("processTimeBasedEvents"), Engine.class.getDeclaredMethod("processOpQueue"),
				Engine.class.getDeclaredMethod("updateTime", BigDecimal.class) };
		for (Method m : loop)
			m.setAccessible(true);
		SimDriver sim = new SimDriver(kb);
		while (!kb.getActiveAgents().isEmpty() && kb.getCurrentSimTime() < 120) {
			// Each step keeps the same order: due time events, queued operations, onUpdate, the
			// world step, then the engine's clock advanced by the same dt so it keeps pace with
			// the world.
			loop[0].invoke(e);
			loop[1].invoke(e);
			sh.invokeCallbacks("onUpdate");
			sim.step();
			loop[2].invoke(e, BigDecimal.valueOf(kb.getDt()));
		}
		// Both sim.at events have fired by now.
		assertFalse(e.hasFutureTimeBasedEvents());
		sh.invokeCallbacks("onExit");
		// The done flag keeps "done Staff 1" to a single entry. The regex matches five staff, and
		// a name with no agent finds null.
		assertEquals(Arrays.asList("in B 3", "at 2.0", "done Staff 1", "exit 5 null"), log);
	}

	/** A script that does not run is reported by its name. */
	@Test
	public void failingScriptIsReported() throws Exception {
		MerlinData md = MerlinIO.readModel("examples/two_rooms.pth", new MerlinOIS.DecisionMaker());
		KB kb = SimDriver.importWorld(md, false, false);
		try {
			// find('x') gives null, so getName throws. The error must then start with the script's
			// name.
			new ScriptHandler(null, kb).init(script("broken", "agents.v1.find('x').getName();").getJson());
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Script \"broken\""));
		}
	}
}
