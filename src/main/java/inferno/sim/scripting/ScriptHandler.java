package inferno.sim.scripting;

import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.KB;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Runs the model's scripts (JavaScript, with Nashorn) during a simulation. A model script is JSON text
 * holding {@code "custom-scripts": [{"name": ..., "src_base64": ...}]}; each script runs once at the
 * start in a scope of its own, which sees:
 * <ul>
 * <li>{@code agents}: the {@link AgentsApi} ({@code agents.v1.find(name)}, ...);</li>
 * <li>{@code engine}: the running engine;</li>
 * <li>{@code sim}: {@code sim.time()}, the simulation time (s), and {@code sim.at(t, fn)}, which schedules
 * fn as one of the engine's time based events ({@link KB#getEvents()}): the engine calls it at the first
 * step at or after time t.</li>
 * </ul>
 * A script's functions named as a callback ({@code onUpdate} each time step, {@code onExit} at the end
 * of the run) are called when the engine invokes it.
 */
public class ScriptHandler {
	private final ScriptEngine d_js = new NashornScriptEngineFactory().getScriptEngine();
	private final Object d_engine;
	private final KB d_kb;
	private final AgentsApi d_agents;
	private final Sim d_sim = new Sim();
	private final List<Bindings> d_scopes = new ArrayList<>();

	/** The scripts' view of the simulation clock. */
	public class Sim {
		/** @return the simulation time (s) */
		public double time() {
			return d_kb.getCurrentSimTime();
		}

		/** Has the engine call fn (a function) at the first step at or after time t (s). */
		public void at(double t, ScriptObjectMirror fn) {
			if (!fn.isFunction())
				throw new IllegalArgumentException("sim.at needs a function");
			d_kb.getEvents().put(t, new TimeEvent(fn, d_kb.getEvents().get(t)));
		}
	}

	/**
	 * A script's function scheduled by {@code sim.at}, run after the event its time held before. A
	 * snapshot keeps the event without the function: the resumed run's scripts run anew and schedule theirs.
	 */
	private static class TimeEvent extends EngineOp {
		private static final long serialVersionUID = 1L;

		private final transient ScriptObjectMirror d_fn;
		private final EngineOp d_before;

		TimeEvent(ScriptObjectMirror fn, EngineOp before) {
			d_fn = fn;
			d_before = before;
		}

		@Override
		public void run(Engine e) {
			if (d_before != null)
				d_before.run(e);
			if (d_fn != null)
				d_fn.call(null);
		}
	}

	/**
	 * @param engine the engine running kb, shown to the scripts as {@code engine}
	 * @param kb the simulation
	 */
	public ScriptHandler(Object engine, KB kb) {
		d_engine = engine;
		d_kb = kb;
		d_agents = new AgentsApi(kb);
	}

	/**
	 * Runs the custom scripts of one model script (JSON text; text without custom scripts holds none).
	 *
	 * @throws IllegalArgumentException if the text is not JSON or a script fails
	 */
	public void init(String script) {
		Object json;
		try {
			json = new JSONParser().parse(script);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Script is not JSON: " + e, e);
		}
		if (!(json instanceof JSONObject) || !(((JSONObject) json).get("custom-scripts") instanceof JSONArray))
			return;
		for (Object o : (JSONArray) ((JSONObject) json).get("custom-scripts")) {
			JSONObject s = (JSONObject) o;
			String name = String.valueOf(s.get("name"));
			String src = new String(Base64.getDecoder().decode((String) s.get("src_base64")), StandardCharsets.UTF_8);
			ScriptContext ctx = new SimpleScriptContext();
			Bindings scope = d_js.createBindings();
			scope.put("agents", d_agents);
			scope.put("engine", d_engine);
			scope.put("sim", d_sim);
			ctx.setBindings(scope, ScriptContext.ENGINE_SCOPE);
			try {
				d_js.eval(src, ctx);
			} catch (ScriptException e) {
				throw new IllegalArgumentException("Script \"" + name + "\": " + e.getMessage(), e);
			}
			d_scopes.add(scope);
		}
	}

	/**
	 * Calls each script's function named name, if it has one.
	 */
	public void invokeCallbacks(String name) {
		for (Map<String, Object> scope : d_scopes) {
			Object f = scope.get(name);
			if (f instanceof ScriptObjectMirror && ((ScriptObjectMirror) f).isFunction())
				((ScriptObjectMirror) f).call(null);
		}
	}
}
