/*
 * Steers an agent that is moved along with other agents. It plans a path to the attached agents'
 * position and turns the start of the seek curve into a velocity that covers that distance in one
 * time step. preMove must run first: it stores dt and creates the PathFollow that doorCrossed,
 * getPathFollow and generateSeekCurve use. The nested planner keeps paths off exit edges, retries
 * with smaller radii, and replans whenever the attached position stops matching the stored goal.
 */
package inferno.sim.steering.inverse;

import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

public class PassiveModeSteering implements ISteeringBehavior, Serializable
{
  static final long serialVersionUID = 1L;
  
  private static final double PATH_RECALC_TIME = 0;

  private MoveToGoal d_moveTo;
  
  private OccAgent d_client;
  
  private Vector3d vel;
  
  private Vector3d orient;
  
  private final boolean FIX_ORIENT = true;
  
  private PathFollow d_pathFollow;
  
  /**
   * Starts infinite, so a steer call before preMove divides a finite distance by infinity and
   * yields a zero velocity.
   */
  private double d_dt = Double.POSITIVE_INFINITY;

  public PassiveModeSteering(OccAgent client)
  {
    d_client = client;
  }
  
  public void preMove(KB kb, OccAgent agent, double dt)
  {
    // Stored for steer, which divides the seek distance by it to get a speed.
    d_dt = dt;
    
    // The PathFollow is built once, on the first preMove, because it needs the KB; its planner is
    // built around d_client, not the agent argument.
    if(d_pathFollow == null)
    {
      d_pathFollow = new PathFollow(kb, agent, new PassivePathPlanner(d_client, kb));
    }
  }

  @Override
  public double getTimeLimit(KB kb, OccAgent agent)
  {
    // Delegates to the client's own steering behavior and passes the client, not the agent
    // argument.
    return d_client.getSteeringBehavior().getTimeLimit(kb, d_client);
  }

  public void setOrient(Vector3d orient)
  {
    this.orient = orient;
  }

  public void setVel(Vector3d vel)
  {
    this.vel = vel;
  }
  
  @Override
  public void doorCrossed(double t, OccAgent agent, DoorQueue door)
  {
    // Relies on preMove having already created d_pathFollow.
    d_pathFollow.getPathPlanner().doorCrossed(t, agent, door);
  }

  @Override
  public PathFollow getPathFollow(OccAgent agent)
  {
    return d_pathFollow;
  }

  @Override
  public Steer steer(KB world, OccAgent agent, SeekCurve seek, Predicate<OccAgent> agentFilter)
  {
    Vector3d dir = seek.curve.getTangent(0);
    // The returned value is used as the distance: if it is 0.6 and dt is 0.2, delta is 3 and vel
    // is dir scaled by 3.
    double dist = Util3D.safeNormalize(dir, 0);
    
    // Facing comes from the client, not from the computed velocity.
    Vector3d orient = d_client.getDirFacing();
    
    double delta = dist / d_dt;
    Vector3d vel = Util3D.scale(dir, delta);

    boolean tightRadius = true;

    // The reject-all filter and the empty agent array mean no other agents are weighed in this
    // steer.
    return new Steer("meta", vel, orient, agent.getPriority(world), agent.getOcc().squeezeFactor, Filters.rejectAll(), tightRadius, new OccAgent[0]);
  }

  private static class PassivePathPlanner implements IPathPlanner, Serializable
  {
    static final long serialVersionUID = 1L;

    private final OccAgent d_agent;
    
    private final AssistedEvacClientAgent d_clientAgent;
    
    private Path d_path;

    public PassivePathPlanner(OccAgent agent, KB kb)
    {
      d_agent = agent;
      d_clientAgent = (AssistedEvacClientAgent)agent.getAssistedEvacClientModule().get();
    }

    private TriPoint getCurrentDest(OccAgent agent)
    {
      // The attached agents' position, as a TriPoint, is the destination every path is planned
      // toward.
      ITpSource tp = d_clientAgent.getAttachedAgentsPos(agent);
      assert tp != null;
      return tp.getTriPoint();
    }

    @Override
    public IPath getPath(KB kb, OccAgent agent, boolean forceNewPath)
    {
      final TriPoint dest = getCurrentDest(agent);
      
      // try the agent's radius, then the client's if smaller, then zero
      List<Double> radiusAttempts = new ArrayList<>();
      // Example: agent radius 0.3 and client radius 0.25 give attempts 0.3, 0.25 and 0; with a
      // client radius of 0.3 or more, only 0.3 and 0 are tried.
      radiusAttempts.add(agent.getGeometryRadius());
      if(d_agent.getGeometryRadius() < agent.getGeometryRadius()) radiusAttempts.add(d_agent.getGeometryRadius());
      radiusAttempts.add(0d);
      
      // Cleared first, so if every radius fails the stored path stays null and needsNewPath
      // returns true next time.
      d_path = null;
      
      for (Double radius : radiusAttempts)
      {
        Path path = generatePath(kb, agent, radius, dest);
        if (path != null)
        {
          d_path = path;
          break;
        }
      }

      return d_path;
    }

    private Path generatePath(KB kb, OccAgent agent, double radius, final TriPoint dest)
    {
      final TriPoint loc = agent.getLoc();
      // Exit edges are rejected, so the path never leaves through an exit.
      Predicate<PathChange> pathFilter = PathFilters.filterEdges(EdgeFilters.rejectAllExits());
      Pair<List<TriPoint>, List<TriEdge>> pathGenRes =
        PathGen.getPath(kb.getMesh(),
        loc.tri, null, null, loc.p,
        new PathGen.PointGoal(dest),
        radius, Double.POSITIVE_INFINITY, pathFilter);

      // No route at this radius; getPath then tries the next radius.
      if (pathGenRes == null || pathGenRes.v1 == null)
        return null;
      
      List<TriPoint> ptpath = pathGenRes.v1;
      assert !ptpath.isEmpty();
      ArrayList<IPathSeek> seekPts = new ArrayList<>(ptpath.size() + 1);
      for (int m = 0; m < ptpath.size(); m++)
      {
        seekPts.add(new WaypointSeek(ptpath.get(m), EdgeFilters.acceptAll()));
      }
      // Appending dest makes it the path's goal, which needsNewPath compares against the current
      // destination.
      seekPts.add(new WaypointSeek(dest, EdgeFilters.acceptAll()));
      return new Path(seekPts);
    }

    @Override
    public boolean needsNewPath(KB kb, OccAgent agent, double lastRepathTime)
    {
      if (d_path == null)
        return true;

      final TriPoint dest = getCurrentDest(agent);
      IPathSeek goal = d_path.getGoal();
      assert goal instanceof WaypointSeek;
      WaypointSeek waypoint = (WaypointSeek)goal;
      // Any change in the attached position makes the stored goal unequal, so a new path is
      // requested.
      return !waypoint.getSeekPt().equals(dest);
    }

    @Override
    public void doorCrossed(double t, OccAgent agent, DoorQueue queue)
    {
    }

    @Override
    public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent)
    {
      return EdgeFilters.rejectAllExits();
    }
  }

  @Override
  public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException
  {
    // The path must be planned before the seek point is read.
    d_pathFollow.planPath(kb, agent);

    final LineSeg3D curve;
    Point3d curr = agent.getPos();
    TriPoint seek = d_pathFollow.getSeekPt();
    // When the agent already sits on the seek point, the segment would have zero length, so the
    // predicted direction gives it one.
    if(curr.epsilonEquals(seek.p, 1e-6))
    {
      Vector3d nextDir = SteerUtil.getPredictDir(kb, agent, d_pathFollow);
      curve = new LineSeg3D(curr, Util3D.add(curr, nextDir));
    }
    else
      curve = new LineSeg3D(agent.getPos(), seek.p);
    // The wall slider uses the same exit-rejecting filter as path generation.
    Predicate<PathChange> pathFilter = PathFilters.filterEdges(EdgeFilters.rejectAllExits());
    WallSlider slider = Util.getWallSlider(kb, agent, pathFilter);
    return new SeekCurve(curve, slider, pathFilter, false);
  }
}
