/*
 * Scores a candidate movement direction by how much nearby occupants would slow this agent if it
 * moved that way. The constructor records the top speed along the start of the seek curve, the
 * matching preferred 2D heading, and each nearby occupant's position extrapolated along its
 * velocity over the reaction time. getCost returns a pair of cost and the cached maximum velocity.
 * A null direction scores standing still; that result is cached and compared against, so that only
 * neighbours who make a direction costlier than stopping are reported.
 */
package inferno.sim.steering.inverse;

import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class SeekSeparation implements Serializable
{
  static final long serialVersionUID = 1L;
  
  public static final int FILTERID = -1348979970;

  private final double d_maxSpeed;
  
  private final Vector2d d_preferredDir2d;
  
  private final List<Pair<OccAgent, Point3d>> d_nearOccPredictPositions;
  
  public SeekSeparation(KB kb, OccInfo oi, SeekInfo seekInfo, Senses senses)
  {
    Vector3d dir = seekInfo.seekCurve.getTangent(0);
    dir.normalize();
    d_maxSpeed = OccAgent.getMaxVel(kb, oi.oa.getOcc(), dir);

    d_preferredDir2d = new Vector2d(dir.x, dir.y);
    Util2D.safeNormalize(d_preferredDir2d, 1e-9);
    
    Collection<OccAgent> nearOccs = senses.getNearOccs(FILTERID, oi);
    d_nearOccPredictPositions = new ArrayList<Pair<OccAgent, Point3d>>();
    double reacTime = getPredictTime(oi);
    for(OccAgent nearOcc : nearOccs)
    {
      // Extrapolates linearly, for example velocity (1,0,0) with a reaction time of 0.5 gives a
      // point 0.5 units ahead along x.
      d_nearOccPredictPositions.add(new Pair<OccAgent, Point3d>(nearOcc, Util3D.add(nearOcc.getPos(), Util3D.scale(nearOcc.getVel(), reacTime))));
    }
  }
  
  private static double getPredictTime(OccInfo oi) { return oi.oa.getOcc().reacTime * 1; }
  
  /**
   * Stop cost is cached here only after a full null-direction call and is not serialized; the
   * early zero-heading return does not fill it.
   */
  private transient double[] d_cachedStopCost = null;

  public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir, Consumer<OccAgent> highCostOccs)
  {
    Occupant occ = oi.oa.getOcc();
    
    Point3d predictPos;
    Vector2d testDir;
    if(dir == null)
    {
      if(d_cachedStopCost != null) return d_cachedStopCost;
      predictPos = occ.loc;
      testDir = d_preferredDir2d;
      if(testDir.lengthSquared() == 0) return new double[] { 0, oi.cache.maxVel };
    }
    else
    {
      testDir = new Vector2d(dir.x, dir.y);
      double len = Util2D.safeNormalize(testDir, 1e-9);
      if(len == 0) return new double[] { 0, oi.cache.maxVel };
      // Directions that theUtil.le0 judges to point against the preferred heading get the full
      // cost of 1 without a density check, unless the body is a polygon shape.
      if(theUtil.le0(testDir.dot(d_preferredDir2d), -1e-6)
          && !(oi.oa.getOcc().bodyShape instanceof PolygonShape))
        return new double[] { 1, oi.cache.maxVel };
      // The probe point lies one reaction time ahead at the cached maximum velocity.
      predictPos = Util3D.add(occ.loc, Util3D.scale(dir, oi.cache.maxVel * getPredictTime(oi)));
    }
    
    InvSteerUtil.DensityResult maxDensity = InvSteerUtil.getDensityFromSpacing(kb, oi, predictPos, testDir, d_nearOccPredictPositions);
    
    double predictSpeed;
    if(maxDensity.density == 0) predictSpeed = d_maxSpeed;
    else predictSpeed = OccAgent.getMaxVel(kb, occ, maxDensity.density, dir);

    //hesitation cost
    double frac = predictSpeed / d_maxSpeed;
    // The cost falls as the squared speed ratio rises, so half speed gives 1 - 0.25 = 0.75, and
    // zero density keeps full speed for a cost of 0.
    double[] cost = new double[] { (1 - frac * frac), oi.cache.maxVel };

    
    if(highCostOccs != null && maxDensity.occ != null)
    {
      // ensure the stop cost will be calculated
      if(dir != null && d_cachedStopCost == null) getCost(kb, oi, senses, seekInfo, null, null);
      
      if(dir != null && cost[0] > d_cachedStopCost[0])
      {
        highCostOccs.accept(maxDensity.occ);
      }
    }
    if(dir == null) d_cachedStopCost = cost;
    return cost;
  }
}
