package inferno.sim.path;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.ArrayList;

import thunderheadeng.util.Filters;

/**
 * A combination local path to a door
 * and an estimated path to a goal, which is not guaranteed to
 * have achievable properties.
 */
public class PartialPath extends Path {
  static final long serialVersionUID = 1L;

  /**
   * Estimated distance between last door and the path goal
   */
  private double d_estTailDist;

  /**
   * TriPoints for the estimated path between last door and the path goal
   */
  private TriPoint[] d_tailPts;

  public PartialPath(ArrayList<IPathSeek> headPts, TriPoint[] tailPts, double estTailDist) {
    super(headPts);
    d_tailPts = tailPts;
    d_estTailDist = estTailDist;
  }

  public double getLocalDist() {
    return super.length(true);
  }

  public int getNumLocalPoints() {
    return super.getNumPoints(false);
  }

  public double getTailDist() {
    return d_estTailDist;
  }

  @Override public int getNumPoints(boolean fuzzy) {
    int numPoints = super.getNumPoints(false);
    if(fuzzy) {
      numPoints += Math.max(d_tailPts.length-1, 0);
    }
    return numPoints;
  }

  @Override public IPathSeek pointAt(int ix) {
    int crossIx = super.getNumPoints(false);
    if(ix < crossIx) {
      return super.pointAt(ix);
    }
    else {
      TriPoint tp = d_tailPts[ix-crossIx+1];
      return new WaypointSeek(tp, Filters.acceptAll(WingedEdge.class));
    }
  }

  @Override public double length(boolean fuzzy) {
    double len = getLocalDist();
    if(fuzzy) {
      len += getTailDist();
    }
    return len;
  }

  @Override public String toString() {
    return String.format("PartialPath[length=%.2f,localDist=%.2f,tailDist=%.2f]",
        length(true), getLocalDist(), getTailDist());
  }

}
