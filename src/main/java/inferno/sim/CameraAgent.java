package inferno.sim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;

import org.jscience.physics.units.SI;

/**
 * A camera tour played through the run: the eye and the point looked at move from key frame to key frame
 * (each reached after its travel time, then held for its wait time) from the tour's start time, starting
 * over at the end when the tour repeats.
 */
public class CameraAgent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Point3d[]> d_frames = new ArrayList<>();
	private final List<double[]> d_times = new ArrayList<>();
	private final double d_tStart;
	private final boolean d_repeat;
	private final Point3d d_eye = new Point3d(), d_ref = new Point3d();
	private final Point3d d_nextEye = new Point3d(), d_nextRef = new Point3d();
	private double d_t;

	/** The camera agent playing tour. */
	public CameraAgent(CameraTour tour) {
		d_tStart = tour.get(CameraTour.TSTART).get(SI.SECOND);
		d_repeat = tour.get(CameraTour.REPEAT);
		double t = 0;
		for (CameraTourKeyFrame kf : tour.flatten(CameraTourKeyFrame.class)) {
			double arrive = d_frames.isEmpty() ? 0 : t + kf.get(CameraTourKeyFrame.TREACH).get(SI.SECOND);
			t = arrive + kf.get(CameraTourKeyFrame.TWAIT).get(SI.SECOND);
			d_frames.add(new Point3d[] { new Point3d(kf.get(CameraTourKeyFrame.CAMDATA).loc), new Point3d(kf.get(CameraTourKeyFrame.CAMDATA).ref) });
			d_times.add(new double[] { arrive, t });
		}
	}

	/** Places the camera where the tour has it at the run's current time. */
	public void init(KB kb, Param p) {
		d_t = kb.getCurrentSimTime();
		place(d_t, d_eye, d_ref);
	}

	/** Works out where the camera will be at the end of the step. */
	public void preMove(KB kb, Param p, double dt) {
		place(d_t + dt, d_nextEye, d_nextRef);
	}

	/** Moves the camera to where {@link #preMove} found. */
	public void update(KB kb, Param p, double dt) {
		d_t += dt;
		d_eye.set(d_nextEye);
		d_ref.set(d_nextRef);
	}

	private void place(double t, Point3d eye, Point3d ref) {
		if (d_frames.isEmpty())
			return;
		double end = d_times.get(d_times.size() - 1)[1];
		double s = Math.max(0, t - d_tStart);
		if (d_repeat && end > 0)
			s %= end;
		int i = 0;
		while (i < d_frames.size() - 1 && d_times.get(i + 1)[0] <= s)
			i++;
		Point3d[] a = d_frames.get(i), b = d_frames.get(Math.min(i + 1, d_frames.size() - 1));
		double leave = d_times.get(i)[1], arrive = i + 1 < d_times.size() ? d_times.get(i + 1)[0] : leave;
		double f = s <= leave || arrive <= leave ? 0 : Math.min(1, (s - leave) / (arrive - leave));
		eye.interpolate(a[0], b[0], f);
		ref.interpolate(a[1], b[1], f);
	}
}
