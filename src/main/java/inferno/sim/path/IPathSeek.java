package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;

/** A point of a path an occupant heads for; some slide along a door as the occupant moves. */
public interface IPathSeek {
	TriPoint getSeekPt();

	/** Moves the seek point for an occupant at agent keeping minWallDist from the door's ends, where it can. */
	void updateSeekPt(TriPoint agent, double minWallDist, Mesh mesh);

	/** Records whether the seek point can be seen from agent by a body of radius r. */
	void updateVisibility(TriPoint agent, double r, Mesh mesh);

	/** The last visibility recorded. */
	boolean isVisible();
}
