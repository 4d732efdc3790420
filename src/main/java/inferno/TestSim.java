package inferno;

import inferno.io.SnapshotWriter;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.ModelImport;
import inferno.sim.Param;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import merlin.data.MerlinData;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;

/**
 * The simulator's start: {@code TestSim [--debug-view] <model.pth | run.snapshot>}. Builds the world of
 * the model (outputs named after it, beside it), or reads back a run saved in a snapshot to resume it;
 * runs it, waits for the end, and prints the outcome and the last state reported. Exits 0 when the run
 * finished, 1 when it failed, 2 on a wrong command line. With {@code --debug-view} the debug window
 * shows the world, and the program ends when it is closed.
 */
public final class TestSim {
	private TestSim() {
	}

	/** Runs the command line args; exits with the run's status. */
	public static void main(String[] args) {
		System.exit(run(args, System.out));
	}

	/** Runs the command line args, reporting to out; returns the exit status. */
	static int run(String[] args, PrintStream out) {
		// The flag counts only as the first of exactly two arguments; any other count gets the
		// usage text and status 2.
		boolean debug = args.length == 2 && args[0].equals("--debug-view");
		if (args.length != (debug ? 2 : 1)) {
			out.println("Usage: TestSim [--debug-view] <model.pth | run.snapshot>");
			return 2;
		}
		// The file is always the last argument, with or without the flag.
		String fn = args[args.length - 1];
		Engine engine;
		try {
			// The suffix alone decides: a name ending in .snapshot is read back as a saved run,
			// anything else is read as a model.
			if (fn.endsWith(".snapshot")) {
				engine = SnapshotWriter.read(fn);
				out.printf("Resuming the run saved in %s at t=%.2f s%n", fn, engine.getKB().getCurrentSimTime());
				if (debug) {
					EventQueue.invokeAndWait(engine::showVis);
					engine.pause(); // as a model's run starts with the view open
				}
			} else {
				// The absolute form guarantees a parent directory even for a bare file name, so
				// the outputs land beside the model.
				File f = new File(fn).getAbsoluteFile();
				MerlinData md = MerlinIO.readModel(f.getPath(), new MerlinOIS.DecisionMaker());
				Param param = new Param();
				param.setOutputs(f.getParent(), f.getName());
				param.show_vis = debug;
				KB kb = ModelImport.buildKB(md);
				kb.setParams(param);
				out.printf("Model %s: %d rooms and doors, %d occupants; outputs %s_*%n", fn, kb.getNodes().size(),
						kb.getAgents().size(), param.out_snapshot_base);
				engine = new Engine(new TeciProps(InfernoPrefs.PREFS_FILE), kb, param, null);
			}
		} catch (Exception e) {
			out.println("Could not start the simulation: " + e);
			return 1;
		}
		// Without the view the latch starts at zero, so nothing ever waits on it.
		CountDownLatch closed = new CountDownLatch(debug ? 1 : 0);
		if (debug)
			EventQueue.invokeLater(() -> {
				engine.getGLView().addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						closed.countDown();
					}
				});
				engine.getGLView().setVisible(true);
			});
		// A one-element array lets the observer lambda store the latest state, since it may only
		// capture effectively final locals.
		IPropertySet[] last = { null };
		CountDownLatch lastPosted = new CountDownLatch(1);
		// Every posted state replaces the last one, and the latch opens only once the engine
		// reports finished, so the state printed is the final one.
		engine.addObserver((o, meta) -> {
			last[0] = (IPropertySet) meta;
			if (engine.isFinished())
				lastPosted.countDown();
		});
		engine.run();
		int status = 0;
		try {
			engine.waitUntilFinished(50);
			out.println("The simulation finished.");
		} catch (ExecutionException | java.io.FileNotFoundException e) {
			// The cause carries the engine's own error; a FileNotFoundException without a cause is
			// shown as itself.
			Throwable c = e.getCause() != null ? e.getCause() : e;
			if (String.valueOf(c.getMessage()).contains("license manager")) {
				out.println("The simulation did not run: the licence manager refused (" + c.getMessage()
						+ "). This build has no licence server, and its licence manager always refuses.");
			} else
				out.println("The simulation failed: " + c);
			status = 1;
		}
		try {
			// If no finishing state is posted within 10 s, the run reports whatever state came
			// last, possibly none.
			lastPosted.await(10, TimeUnit.SECONDS); // the engine posts its last state just after it says finished
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// This is null when the engine never posted a state.
		if (last[0] != null) {
			IPropertySet m = last[0];
			out.printf("Final state: %s, t=%.2f s, step %d, occupants remaining %d of %d%s%n", m.get(Engine.META_STATE),
					m.get(Engine.META_TIME_SIM), m.get(Engine.META_TIME_TS), m.get(Engine.META_OCCS_REM),
					m.get(Engine.META_OCCS_TOTAL), m.get(Engine.META_STUCK_STATUS) ? ", stuck" : "");
		}
		if (debug) {
			out.println("Close the debug view to end.");
			try {
				// This waits without a time limit until the debug window is closed.
				closed.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return status;
	}
}
