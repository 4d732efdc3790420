/*
 * Scores a candidate movement direction by how close the agent's predicted position would come to
 * a nearby wall lying ahead of it. The constructor fixes the preferred 2D heading from the start
 * of the seek curve. getCost projects the agent forward one reaction time, scans the sensed walls
 * within the boundary layer plus the collision shape's radius, and keeps the nearest one not
 * behind the test direction. The gap to that wall is then mapped linearly to a cost clamped
 * between 0 and 1.25, and the result is paired with the cached maximum velocity.
 */
package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class SeekWallSeparation implements Serializable
{
  static final long serialVersionUID = 1L;

  private final double d_maxSpeed;

  private final Vector2d d_preferredDir2d;

  public SeekWallSeparation(KB kb, OccInfo oi, SeekInfo seekInfo, Senses senses)
  {
    Vector3d dir = seekInfo.seekCurve.getTangent(0);
    dir.normalize();
    d_maxSpeed = OccAgent.getMaxVel(kb, oi.oa.getOcc(), dir);

    d_preferredDir2d = new Vector2d(dir.x, dir.y);
    Util2D.safeNormalize(d_preferredDir2d, 1e-9);
  }
  
  public static double getWallSensingRadius(KB kb, OccInfo oi, double sepDist)
  {
    // Radius grows with current speed, for example 0.3 + 0.2 + 1.2 * 0.5 = 1.1.
    return oi.shapeGeom.getEnclosingRadius() + InvSteerUtil.getBoundaryLayer(kb, oi) + oi.cache.currVel * oi.oa.getOcc().reacTime;
  }

  public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir)
  {
    Occupant occ = oi.oa.getOcc();

    Point3d predictPos;
    Vector2d testDir;
    if(dir == null)
    {
      predictPos = occ.loc;
      testDir = d_preferredDir2d;
      if(testDir.lengthSquared() == 0) return new double[] { 0, oi.cache.maxVel };
    }
    else
    {
      testDir = new Vector2d(dir.x, dir.y);
      double len = Util2D.safeNormalize(testDir, 1e-9);
      if(len == 0) return new double[] { 0, oi.cache.maxVel };
      if(theUtil.le0(testDir.dot(d_preferredDir2d), -1e-6)
          && !(oi.oa.getOcc().bodyShape instanceof PolygonShape))
        return new double[] { 1, oi.cache.maxVel };
      predictPos = Util3D.add(occ.loc, Util3D.scale(dir, oi.cache.maxVel * occ.reacTime));
    }

    List<WingedEdge> nearWalls = senses.getNearWalls(kb, oi);
    double boundaryLayer = InvSteerUtil.getBoundaryLayer(kb, oi);
    IAgentBodyShape safeShape = oi.oa.getGeomCollisionShape(kb, true, oi.tightGeometry);
    // Walls are considered only within the boundary layer beyond the collision shape's enclosing
    // radius; squaring lets the loop compare against squared distances without square roots.
    double boundaryDist = boundaryLayer + safeShape.getEnclosingRadius();
    double boundaryDistSq = boundaryDist * boundaryDist;
    WingedEdge nearWall = null;
    Point3d nearPtOnWall = null;
    final Vector3d occDir = new Vector3d();
    for(int m = 0, count = nearWalls.size(); m < count; m++)
    {
      WingedEdge wall = nearWalls.get(m);
      Point3d w1 = wall.v1().p, w2 = wall.v2().p;
      double distsq = Inter2D.distSqToNearestPtOnLineSeg(w1.x, w1.y, w2.x, w2.y, predictPos.x, predictPos.y);
      if(distsq >= boundaryDistSq) continue;
      // skip walls that lie behind the test direction
      double neart = Inter2D.nearestTOnLineSeg(predictPos.x, predictPos.y, w1.x, w1.y, w2.x, w2.y);
      Point3d nearPos = Util3D.linesegPoint(w1, w2, neart);
      occDir.sub(nearPos, predictPos);
      double dot = occDir.x * testDir.x + occDir.y * testDir.y;
      if(dot < -1e-6)
        continue;
      nearWall = wall;
      nearPtOnWall = nearPos;
      // Shrinking the limit to each accepted distance means a later wall must be strictly nearer
      // to replace it, so the loop ends holding the closest qualifying wall.
      boundaryDistSq = distsq;
    }

    // If no wall lies close enough and ahead, there is no wall cost.
    if(nearWall == null) return new double[] { 0, oi.cache.maxVel };
    
    double gap = oi.shapeGeom.getNearDist2d(nearPtOnWall);
    double f = 2;
    double m = (-1 / (boundaryLayer * (f - 1)));
    double b = f / (f - 1);
    // With f = 2 this reduces to 2 - gap / boundaryLayer. For a boundary layer of 0.5, a gap of
    // 1.0 costs 0, 0.75 costs 0.5, 0.5 costs 1, and 0.25 gives 1.5, which is clamped to 1.25.
    double cost = Util.clampT(b + m * gap, 0, 1.25);
    return new double[] { cost, oi.cache.maxVel };
  }
}
