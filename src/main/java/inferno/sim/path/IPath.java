package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;

import thunderheadeng.util.Pair;

/** A planned path: a sequence of seek points. {@code fuzzy} includes an estimated tail where there is one. */
public interface IPath {
	int getNumPoints(boolean fuzzy);

	/** The door the path ends at, with the direction it crosses it, or null. */
	Pair<WingedEdge, DoorDir> getTargetDoor();

	double length(boolean fuzzy);

	IPathSeek pointAt(int ix);
}
