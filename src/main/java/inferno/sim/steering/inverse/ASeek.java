/*
 * Inverse-steering seek logic. It estimates a seek speed once through init. It builds a SeekInfo
 * that decides whether the agent is still seeking or has arrived. It offers candidate directions
 * taken from precomputed angle tables around the seek direction. getSeekDirs stores whether
 * 360-degree travel is on, and isDirectionAllowed reads that stored flag, so it reflects the
 * latest getSeekDirs call. getCost scores each candidate by its angle from the preferred direction
 * and pairs the score with the speed stored by init.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public abstract class ASeek implements ISeekCalc, Serializable {
   static final long serialVersionUID= 1;
   
   private double d_arrivalRadius;     // NaN means seek continually without arriving
   
   //....[fields] ...............................................................
   private double d_seekSpeed;
   /**
    * Set on each getSeekDirs call and read by isDirectionAllowed; false until getSeekDirs first
    * runs.
    */
   private boolean d_travel360;
   
   //....[constructor] .........................................................
   public ASeek(KB kb,OccAgent oa,double arrivalRadius) {
      d_arrivalRadius= arrivalRadius;
      // Stays zero until init computes the real seek speed.
      d_seekSpeed= 0;
   }

   //....[source] ..............................................................
   protected boolean getArrive() {
      // A numeric radius means the agent should stop on arrival; NaN means it pursues without
      // stopping.
      return !Double.isNaN(getArrivalRadius());
   }

   protected double getArrivalRadius() {
      return d_arrivalRadius;
   }

   //....[door crossed] .........................................................
   public void doorCrossed(double t,OccAgent oa,DoorQueue q) {}
   
   //....[Seek Speed] ...........................................................
   public void init(KB kb,OccInfo oi,IParametric3D seekCurve) {
      d_seekSpeed= calcSeekSpeed(kb,oi,seekCurve);
   }
   
   /**
    * By default the whole seek curve length counts as the distance left to the destination.
    */
   protected double getDistanceToDest(KB kb,OccAgent oa,IParametric3D seekCurve) {
      return seekCurve.length();
   }
   
   /**
    * With no arrival, the seek speed is simply the cached maximum velocity. Otherwise the speed is
    * capped so the agent can still stop within the remaining distance. It drops to zero in two
    * cases: reaching the capped speed would take less than the reaction time, or a vehicle is
    * already closer than its stopping distance from maximum velocity.
    */
   protected double calcSeekSpeed(KB kb,OccInfo oi,IParametric3D seekCurve) {
      if (!getArrive())
         return oi.cache.maxVel;
         
      // speed estimate
      double currSpeed= oi.cache.currVel;
      double distToStop= getDistanceToDest(kb,oi.oa,seekCurve);

      // maximum speed to stop at this distance
      double accel= oi.oa.getMaxStartAccel(kb);
      double maxSpeed= InvSteerUtil.getMaxVelToStop(kb,oi,distToStop,currSpeed);
      
      // if speeding up would take less than the reaction time, don't bother
      if (maxSpeed>currSpeed) {
         double timeToReachMaxSpeed= 
          OccAgent.calcSpeedupTime(currSpeed,maxSpeed,accel);
         // A speed-up shorter than the reaction time, within a 1e-6 tolerance, is not worth
         // starting, so the seek speed is zero.
         if (theUtil.lt(timeToReachMaxSpeed,oi.oa.getOcc().reacTime,1e-6))
            return 0;
      }
      
      // vehicles already inside their stopping distance don't seek
      if (oi.oa.hasVehicle()) {
         double distToStopFromMaxVel= 
          OccAgent.calcStopDist(oi.cache.maxVel,oi.oa.getMaxStopAccel(kb));
         // The stopping distance uses maximum velocity, not current speed, so a slow vehicle near
         // the end also stops seeking.
         if (distToStop < distToStopFromMaxVel)
            return 0;
      }

      // ok, go full speed ahead
      return maxSpeed;  
   }
   
   //....[IdleSeparation] .......................................................
 	public IdleSeparation getSeparation(KB kb,OccInfo oi) {
      boolean forceSeparation= false;
      // Agents on a transport node always get forced separation.
      if (oi.oa.getOcc().curNode.isTransportNode())
         forceSeparation= true;
      return new IdleSeparation(kb,oi,forceSeparation);
 	}
   
   //....[FOV] .................................................................
   public double getSensingFOV(KB kb,OccInfo oi) {
      // if we are still seeking, use smaller FOV
      return !oi.oa.isWaiting(kb) && !isSlow(kb,oi) ? 
       Math.PI : 2*Math.PI;
   }
   
   //....[SeekInfo] ............................................................
   public SeekInfo getSeekInfo(KB kb,OccInfo oi,SeekCurve seek) {
      Vector3d seekDir;
      boolean seeking;
      
      seekDir= seek.curve.getTangent(0);
      // The returned length is zero when the tangent is degenerate (below 1e-9); the fallbacks
      // below test for that.
      double seekDirLen= Util3D.safeNormalize(seekDir,1e-9);
      
      // if no arrival radius, seek continually towards pursuit target
      if (!getArrive()) {
         seeking= true;
         // With a zero tangent, fall back to the current velocity, then to the body orientation if
         // the velocity is zero too.
         if (seekDirLen==0) {
            seekDir= new Vector3d(oi.oa.getVel());
            if (Util3D.safeNormalize(seekDir,1e-9)==0)
               seekDir= oi.oa.getOcc().orient;
         }
      } else {
         // seek direction and arrival
         double distToEndpoint= seek.curve.length();
         // Inside the arrival radius the agent stops seeking. Only when it sits on the endpoint is
         // the direction cleared, and getSeekDirs then uses orientation and the non-seeking angle
         // tables.
         if (distToEndpoint<=d_arrivalRadius) {
            seeking= false;
            if (theUtil.eq0(distToEndpoint,1e-9))
               seekDir= null;
         } else {
            seeking= true;
         }
      }
        
      return new SeekInfo(seek,seekDir,seeking);
   }
   
   private interface TriConsumer<T1,T2,T3> {
      void accept(T1 t1,T2 t2,T3 t3);
   }

   private static enum AngleType { TRAVEL360,SEEK_NARROW,SEEK_WIDE }
   
   /**
    * Indexed [standAllowed][seeking][AngleType ordinal]; each entry is a list of angle offsets in
    * radians.
    */
   private static final double[][][][] ALL_ANGLES= new double[2][2][3][];
   static {
      TriConsumer<AngleType,Double,Double> addAngles= (angleid,maxAngleDeg,dThetaDeg) -> {
         List<Double> angles= new ArrayList<Double>();
         for(int standAllowed=0; standAllowed<2; ++standAllowed) {
            for(int seeking=0; seeking<2; ++seeking) {
               angles.clear();
               // When standing is allowed, a NaN entry is included; it comes before 0 when not
               // seeking and after 0 when seeking.
               if (standAllowed==0) {
                  angles.add(0.0);
               } else if (seeking==0) {
                  angles.add(Double.NaN);
                  angles.add(0.0);
               } else {
                  angles.add(0.0);
                  angles.add(Double.NaN);
               }
               // Each step adds a negative and a positive offset. TRAVEL360 (45 up to 180) gives
               // 0, ±45, ±90, ±135, 180, which is 8 angles before any NaN. SEEK_NARROW gives 0 and
               // ±15 through ±60, which is 9 angles.
               for(double angleDeg=dThetaDeg; angleDeg<=maxAngleDeg; angleDeg+=dThetaDeg) {
                  // -180 would repeat the 180 direction, so it is added only once.
                  if (angleDeg!=180)
                     angles.add(Math.toRadians(-angleDeg));
                  angles.add(Math.toRadians(angleDeg));
               }
               ALL_ANGLES[standAllowed][seeking][angleid.ordinal()]= theUtil.toDoubleArray(angles);
            }
         }
      };
      addAngles.accept(AngleType.TRAVEL360,180.0,45.0);
      addAngles.accept(AngleType.SEEK_NARROW,60.0,15.0);
      addAngles.accept(AngleType.SEEK_WIDE,75.0,15.0);
   }
   
   private static double[] getSampleAngles(boolean standAllowed,boolean seeking,AngleType angleid) {
      int sa= standAllowed? 1 : 0;
      int sk= seeking? 1 : 0;
      return ALL_ANGLES[sa][sk][angleid.ordinal()];
   }

   //....[Seek Directions] ......................................................
   public Vector3d[] getSeekDirs(KB kb,OccInfo oi,SeekInfo seekInfo,IdleSeparation sep,int options) {
      d_travel360= getTravel360(kb,oi,sep,options);

      // get seek direction
      Vector3d baseDir= seekInfo.seekDir!=null ? 
       seekInfo.seekDir : oi.oa.getOcc().orient;
      // Seeking here depends only on whether a direction exists, not on SeekInfo's seeking flag.
      // An arrived agent that is not exactly on the endpoint still uses the seeking tables.
      boolean seeking= seekInfo.seekDir!=null;
      
      // option bit 2: standing not allowed
      boolean standAllowed = !theUtil.testAny(options,2);
      
      // The full circle is used when 360 travel is on. Otherwise a positive corner behavior widens
      // the fan from 60 to 75 degrees.
      AngleType atype;
      if (d_travel360) {
         atype= AngleType.TRAVEL360;
      } else {
         BehaviorWeights weights= new BehaviorWeights(
          oi.oa,oi.oa.getOcc().bodyShape);
         if (weights.cornerBehavior>0)
            atype= AngleType.SEEK_WIDE;
         else
            atype= AngleType.SEEK_NARROW;
      }

      // direction samples
      double angles[]= getSampleAngles(standAllowed,seeking,atype);
      return InvSteerUtil.generateSampleDirs(kb, oi.oa, baseDir, angles);
   }

   /**
    * Checks run in order. Option bit 1 or the body shape can veto 360 travel. Next, a waiting
    * agent that is separating enables it. Next, any influencing occupant of lower priority level
    * enables it. Otherwise the agent travels 360 only when it is slow.
    */
   private boolean getTravel360(KB kb,OccInfo oi,IdleSeparation sep,int options) {
      // check if we can travel 360 (option bit 1 disables it)
      if (theUtil.testAny(options,1))
         return false;
      if (!oi.oa.getOcc().bodyShape.canTravel360())
         return false;
         
      // waiting agents that are separating may travel 360
      if ((oi.oa.isWaiting(kb)) && sep.isSeparating())
         return true;

      // check priority
      for(OccAgent oa2: sep.getInfluencingOccs())
         if (OccPriority.compareLevels(oi.priority,oa2.getPriority(kb))>0)
            return true;
      
      // normally just run 360 if things are going slow
      return isSlow(kb,oi);
   }
      
   //....[Cost] ................................................................
   public double[] getCost(KB kb,OccInfo oi,Senses sense,SeekInfo seekInfo,Vector3d preferredDir,Vector3d dir) {
      // Standing still in a vehicle costs 40 per unit of stuck time, so long stalls push the
      // choice toward moving.
      double stuckCost= 0;
      if (dir==null && oi.oa.hasVehicle())
         stuckCost= oi.oa.getVehicle().getStuckTime()*40;
      
      // The result is {cost, speed}. Not moving costs 0 without a preferred direction and 0.5 with
      // one.
      if (dir==null && preferredDir==null) {
         return new double[] { 0+stuckCost, 0 };
      } else if (dir==null) {
         return new double[] { 0.5+stuckCost, 0 };
      } else if (preferredDir==null) {
         return new double[] { 0.5+stuckCost, 0 };
      }
      
      double angle= Util.angle2d(dir,preferredDir);
      double speed= d_seekSpeed;
      // A perpendicular move costs 0.5 at seek speed. Angles past 90 degrees switch to maximum
      // velocity.
      if (theUtil.eq(angle,Math.PI/2,1e-6)) {
         // perpendicular to the preferred direction
         return new double[] { 0.5+stuckCost, speed };
      } else if (angle>Math.PI/2) {
         // moving away from the preferred direction: use max speed
         speed= oi.cache.maxVel;
      } 
      
      // Cost grows linearly with angle. For example, π/4 gives 0.25 at seek speed, and 3π/4 gives
      // 0.75 at maximum velocity.
      double cost= angle/Math.PI;
      return new double[] { cost+stuckCost, speed };
   }

   //....[Inv] Behavior Weights .................................................
   public BehaviorWeights getWeights(KB kb,OccInfo oi) {
      return new BehaviorWeights(oi.oa,oi.oa.getOcc().bodyShape);
   }
   
   //....[Direction Constraints] ................................................
   public boolean isDirectionAllowed(KB kb,OccAgent oa,Vector3d baseDir,Vector3d dir) {
      // With 360 travel any direction passes. Otherwise only directions within 90 degrees of the
      // base (dot ≥ 0) pass, and a null vector always passes.
      if (d_travel360) {
         return true;
      } else {
         if (baseDir==null || dir==null)
            return true;
         return (baseDir.dot(dir)>=0);
      }
   }
   
   //....[slow] ................................................................
   private boolean isSlow(KB kb,OccInfo oi) {
      // Slowness is judged from the cached current speed; it widens the sensing FOV and can enable
      // 360 travel.
      return oi.oa.isSlow(kb,oi.cache.currVel);
   }
}
