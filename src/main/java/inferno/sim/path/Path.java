package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

/**
 * Path through a list of seek points, parameterised by t in [0, 1], the fraction of total length
 * travelled from the first point.
 */
public class Path implements IPath, Serializable {
    static final long serialVersionUID = 1L;
    
    private ArrayList<IPathSeek> d_path;

    /** Cached mapping from point # to t-value in range [0.0, 1.0] */
    private double[] d_tForPt;
    
    /**
     * Requires at least two points. The list is kept as given, not copied. Length and t values are
     * cached on first use, so later edits to this list are not reflected.
     */
    public Path(ArrayList<IPathSeek> pts) {
        assert pts.size() >= 2;
        d_path = pts;
    }

    /**
     * Returns the last point in the path
     */
    public IPathSeek getGoal() {
        return d_path.get(d_path.size()-1);
    }

    /**
     * Built once, lazily. Entry i is the length from the start to point i, divided by the total.
     * Segment lengths 3 and 1 give {0, 0.75, 1.0}. The entries never decrease, which the binary
     * search in triPointAt relies on. A zero-length segment repeats a value.
     */
    private double[] getTForPt() {
        if(d_tForPt == null) {
            d_tForPt = new double[d_path.size()];

            double length = length(true);
            // Skips the division below when every point coincides.
            if(length == 0.0) {
                /* World's smallest path. */
                java.util.Arrays.fill(d_tForPt, 0);
            }else {
                double lenAccum = 0.0;
                
                for(int i=0; i<d_path.size(); i++) {
                    if(i == 0) {
                        d_tForPt[i] = 0.0;
                    }else {
                        double lenSegI = length(i-1);
                        d_tForPt[i] = (lenAccum + lenSegI) / length;
                        lenAccum += lenSegI;
                    }
                }
            }
        }
        
        return d_tForPt;
    }
    
    public Pair<WingedEdge,DoorDir> getTargetDoor() {
        IPathSeek goal = getGoal();
        if(goal == null) return null;
        
        WingedEdge currDoor=null;
        DoorDir dir=null;
        
        if(goal instanceof DoorSeek) {
            currDoor = ((DoorSeek)goal).door;
            dir = ((DoorSeek)goal).dir;
        }else if(goal instanceof ExitSeek) {
            currDoor = ((ExitSeek)goal).edge;            
            dir = DoorDir.getExitDir(currDoor.data.node);
        }else
            return null;
        
        return currDoor != null ? new Pair<WingedEdge, DoorDir>(currDoor, dir) : null;
    }

    @Override
    public IPathSeek pointAt(int ix) {        
        return d_path.get(ix);
    }

    @Override
    public int getNumPoints(boolean fuzzy) {
        return d_path.size();
    }
    
    public ArrayList<IPathSeek> getPoints() {
        return d_path;
    }
    
    /**
     * Computed once. The fuzzy flag has no effect on the result.
     */
    private Double memoLength = null;

    @Override
    public double length(boolean fuzzy) {
        if(memoLength != null) {
            return memoLength;
        }else {
            double dTotal = 0.0;

            for(int i=0; i < d_path.size()-1; i++) {
                dTotal += length(i);
            }

            memoLength = dTotal;
            return memoLength;
        }
    }
    
    /**
     * Returns the length of the path segment starting at
     * pointAt(ixSeg).
     */
    public double length(int ixSeg) {
        Point3d ptA = d_path.get(ixSeg).getSeekPt().p;
        Point3d ptB = d_path.get(ixSeg + 1).getSeekPt().p;
        return ptA.distance(ptB);        
    }

    public Vector3d dirAt(double t) {
        /* Tangent towards the point 1% of the path length ahead (over the last 1% near the end). */
        final double interval = 0.01;
        // Clamped so that t + interval never passes 1.0. Any t of 0.99 or more gives the direction
        // of the final 1%.
        t = Math.min(t, 1.0 - interval);
        Point3d ptA = pointAt(t);

        Point3d ptB = pointAt(t + interval);
        Vector3d dir;
        dir = new Vector3d(ptB);
        dir.sub(ptA);
        dir.normalize();
                        
        return dir;
    }

    /**
     * Returns the point <tt>len</tt> away from <b>a</b> along the direction vector
     * <b>(b-a)</b>.  Note that the parameter is a length not a ratio.
     */
    private Point3d pointAlong(TriPoint a, TriPoint b, double len) {
        Vector3d v = new Vector3d(b.p);
        v.sub(a.p);
        v.normalize();
        v.scale(len);

        v.add(a.p);

        return new Point3d(v);
    }
    
    public TriPoint triPointAt(double t) {

    /* Use cached T values to binary search the matching point. */

    double[] tForPt = getTForPt();

    int result = Arrays.binarySearch(tForPt, t);

    if(result >= 0) {
        /* t lands exactly on this point. */
        return d_path.get(result).getSeekPt();
    }else {
        /* t lies inside some segment, or before the first point */
        int ixRoot = Math.max(-result - 2, 0);

        // t beyond 1.0 lands past the last point and returns the goal.
        if(ixRoot == tForPt.length-1) {
            /* No more points after this point. */
            return d_path.get(tForPt.length - 1).getSeekPt();
        }else {
            TriPoint p1 = d_path.get(ixRoot).getSeekPt();
            TriPoint p2 = d_path.get(ixRoot + 1).getSeekPt();
            double t1 = tForPt[ixRoot];
            double t2 = tForPt[ixRoot + 1];

            if(t2 == t1) {
                /* Arbitrary: return first point */
                return p1;
            }else {
                // Position within the segment: (0.5 - 0) / (0.75 - 0) = 0.667.
                double lt = (t - t1) / (t2 - t1);

                Point3d ptBetween = Util3D.linesegPoint(p1.p, p2.p, lt);
                // The interpolated point always carries p1's triangle.
                return new TriPoint(p1.tri, ptBetween);
            }
        }
    }
    }

    public Point3d pointAt(double t) {
        return triPointAt(t).p;
    }

    public double project(double t, double dist) {
        // Converts a distance into a t offset. For length 20 and dist 5, this adds 0.25. The
        // result is not clamped to [0, 1].
        return t + dist / length(true);
    }

    /** Sets output argument to point on path nearest to the input point.  Returns t
     * value of found point.
     * @param pt input point
     * @param dest output point
     */
    public double nearPt(Point3d pt, Point3d dest) {
        assert !Double.isNaN(pt.x);

        if(length(true)==0.0) {
            /* World's smallest path. */

            if(dest != null) dest.set(pt);
            return 1.0;
        }

        int ixNear = -1;
        Point3d  ptNear=null;
        double dMin = Double.MAX_VALUE;

        for(int i=0; i < d_path.size()-1; i++) {
            Point3d a = d_path.get(i).getSeekPt().p;
            Point3d b = d_path.get(i+1).getSeekPt().p;
            Point3d ptLocalNear = Inter.nearPointOnLineSeg(pt,a,b);
            double d = pt.distanceSquared(ptLocalNear);

            // Strict < keeps the earliest segment when distances tie.
            if(d < dMin) {
                ixNear=i;
                ptNear = ptLocalNear;
                dMin = d;
            }
        }

        double tCur = Double.NaN;

        if(ptNear != null) {
            /* A nearest point has been found. Compute the actual t val (path
             * distance from origin over total path length) */
            double totDist = 0;
            for(int ixSeg=0; ixSeg < ixNear; ixSeg++) {
                totDist += length(ixSeg);
            }

            /* Add distance from start of this segment to nearest point on the seg */
            totDist += d_path.get(ixNear).getSeekPt().p.distance(ptNear);
            // The result is arc length to the nearest point over the total. With segments 3 and 1,
            // a point 0.5 into the second segment gives 3.5 / 4 = 0.875.
            tCur = totDist / length(true);

            if(dest != null) dest.set(ptNear);
        }

        return tCur;
    }

    @Override
    public String toString() {
        // pointAt(1.0) is the goal point.
        return (String.format("Path[length=%.2f, points=%d, end=%s]",
                length(false),getNumPoints(false),pointAt(1.0)));
    }

    public interface Test {
        boolean test(Path p, double t);
    }

    /**
     * Find the maximum value for which the test succeeds. Outside of initial assumptions about the behavior of the
     * test function, this algorithm provides no verification of correctness. Namely: if the search space has multiple
     * non-contiguous intervals on which the searched quantity is satisfied, result is indeterminate.
     * @param t test function to run
     * @param initMin initial search space minimum
     * @param initMax initial search space maximum
     * @param tol search space endpoint tolerance
     * @return maximum t value (within tolerance) at which the test succeeds
     */
    public double findMaxTrue(Test t, double initMin, double initMax, double tol) {
        // Bisection. Assumes the test holds at initMin and stays true up to a single threshold.
        // Range 0..1 with tol 0.01 takes 7 halvings. Returns initMin if no midpoint passes.
        double min = initMin;
        double max = initMax;

        while(max - min > tol) {
            double tPt = (min + max) / 2.0;

            if(t.test(this, tPt)) {
                /* This t value is true. It is the largest current lower bound. */
                min = tPt;
            }else {
                max = tPt;
            }
        }

        return min;
    }
}
