package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The body of a simulated occupant, as placed in the world. */
public interface IAgentBodyShape extends Serializable {
	/** The radius of the occupant's own body (shoulder width / 2 for a cylinder). */
	double getOccRadius();

	/** The radius used against walls and doors: for path planning and door widths. */
	double getGeomRadius();

	/** The radius of the circle about the location that holds the whole body. */
	double getEnclosingRadius();

	/** Where the body stands (its centre or pivot). */
	Point3d getLoc();

	/** The body's height (m). */
	double getHeight();

	/** The same body facing dir (a new shape at a copy of the location). */
	IAgentBodyShape orientTo(Vector3d dir);

	/** The same body moved by d along dir (a new shape). */
	IAgentBodyShape moveInDirBy(Vector3d dir, double d);

	/** The body scaled by f about its location (a new shape). */
	IAgentBodyShape adjust(double f);

	/** The plan distance from p to the body's outline (negative inside). */
	double getNearDist2d(Point3d p);

	/** Whether the body can step in any direction (false for vehicles, which must turn). */
	boolean canTravel360();

	/** Points besides the location from which the occupant sees (a vehicle's corners). */
	Point3d[] getExtraVisibilitySourcePoints();
}
