/*
 * Tracks an occupant whose body is a polygon vehicle. It keeps world-space corner points, converts
 * the footprint into a count of standard occupant circles that is added to the node's occupant
 * count, and measures how long the vehicle has been stuck. preUpdate and postUpdate bracket each
 * step: the first accumulates stuck time and records the orientation and point mode, and the
 * second recomputes the points and pushes them into the shape. The agent is not serialized and is
 * put back with setAgent.
 */
package inferno.sim;

import inferno.data2.OccAnim;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Struct for keeping information about an agent in a vehicle.
 */
public class AgentVehicle implements Serializable {
    private static final long serialVersionUID = 1L;
    private transient OccAgent agent;
    private final VehicleBody vehicle;
    /**
     * World space points of the current vehicle position and orientation.
     */
    private Point3d[] points;

    private double stuckTime;
    private boolean freePass;
    private Vector3d prevOrient;
    /** Using outer points to represent shape. */
    private boolean useOuterPoints = false;
    /**
     * Footprint area divided by one occupant circle's area, rounded; the vehicle itself already
     * counts as one of these.
     */
    private int correspondingOccCount;

    public AgentVehicle(KB kb, OccAgent agent) {
        assert agent.getShape() instanceof PolygonShape;
        this.agent = agent;
        this.vehicle = ((PolygonShape) agent.getShape()).vehicleBody;
        Occupant occ = agent.getOcc();
        this.points = getUpdatedPoints(occ.loc, occ.orient);
        prevOrient = agent.getOcc().orient;
        // Example: a footprint equal to 4.2 occupant circles rounds to 4, so the node's count
        // rises by 3 beyond the agent itself.
        double area = Util3D.simplePolygonArea(Arrays.asList(points));
        double occArea = Math.PI * Math.pow(VehicleBody.OCC_RADIUS, 2);
        this.correspondingOccCount = (int) Math.round(area / occArea);
        occ.tri.node.changeCorrespondingOccCount(kb, agent, correspondingOccCount - 1);
    }

    public void abandon(KB kb, OccAgent agent) {
        // Removes the extra count added in the constructor, using the node of the occupant's
        // current tri.
        agent.getOcc().tri.node.changeCorrespondingOccCount(kb, agent, -correspondingOccCount + 1);
    }

    protected void setAgent(OccAgent agent) {
        this.agent = agent;
    }

    public OccAgent getAgent() {
        return agent;
    }

    public Occupant getOcc() {
        return agent.getOcc();
    }

    public Point3d[] getPoints() {
        return points;
    }

    public AABox getCurrentBoundingBox() {
        return new AABox(points);
    }


    protected void preUpdate(KB kb, Param param, double dt) {
        updateStuckTime(kb, dt);
        // Outer points are used only while an assisted-evacuation module is present and fully
        // occupied.
        useOuterPoints = agent.getAssistedEvacClientModule().isPresent()
            && agent.getAssistedEvacClientModule().get().isFullyOccupied();
        // Saves the orientation from before this step; the stuck check compares the new
        // orientation against it.
        prevOrient = getOcc().orient;
    }

    protected void postUpdate(KB kb, Param param, double dt) {
        Occupant occ = getOcc();
        points = getUpdatedPoints(occ.loc, occ.orient);
        PolygonShape shape = (PolygonShape) occ.bodyShape;
        shape.update(occ.loc, points, occ.orient, useOuterPoints);
    }

    private void updateStuckTime(KB kb, double dt) {
        if (agent.getUpdatePacket() != null) {
            // Stuck time grows by dt on each stuck step and drops to 0 on any other. It does not
            // change when there is no update packet.
            stuckTime = isStuckOrientSafe(kb) ? stuckTime + dt : 0;
        }
    }

    protected void init(KB kb, Param param) {
        // A zero-length step sets up the agent's state without moving it.
        agent.update(kb, param, 0);
    }

    public PolygonShape transformShape(Point3d position, Vector3d direction) {
        return getShape().transform(position, direction, useOuterPoints);
    }

    public PolygonShape rotateShape(Vector3d newDir) {
        return rotateShape(getShape(), newDir);
    }

    public PolygonShape rotateShape(PolygonShape shape, Vector3d newDir) {
        return shape.transform(agent.getPos(), newDir, useOuterPoints);
    }

    public Point3d[] getUpdatedPoints(Point3d position, Vector3d direction) {
        return getShape().getUpdatedPoints(position, direction, useOuterPoints);
    }

    public PolygonShape getShape() {
        return (PolygonShape) getOcc().bodyShape;
    }

    public VehicleBody getBody() {
        return vehicle;
    }

    public boolean isValid() {
        if (!(getOcc().bodyShape instanceof PolygonShape)) {
            return false;
        }
        // Stays valid only while the occupant keeps a polygon shape built from this same vehicle
        // body instance.
        return vehicle == getShape().getVehicleBody();
    }

    public double getStuckTime() {
        return stuckTime;
    }

    public boolean getFreePass() {
        return freePass;
    };

    public void setFreePass(boolean freepass) {
        this.freePass = freepass;
    }

    public boolean isStuckOrient(KB kb) {
        return !getOcc().waiting && isStuckOrientSafe(kb);
    }

    /**
     * Counts as stuck when the agent is not done and is seeking, and it moves almost exactly
     * perpendicular to its seek direction or is slow at the 0.5 threshold. Its heading must also
     * lie within 9 degrees of the previous one, or of that heading reversed.
     */
    public boolean isStuckOrientSafe(KB kb) {
        if (agent.isDone()) {
            return false;
        }
        return agent.isBehaviorSeeking()
            && (compareAngle2d(agent.getVel(), agent.getSeekDir(), Math.cos(Math.toRadians(89.999))) > 0
                || agent.isSlow(kb, getOcc().vel.length(), 0.5))
            && compareAngle2d(prevOrient, getOcc().orient, Math.cos(Math.PI / 20)) <= 0;
    }

    /**
     * Uses only x and y, with normalized vectors. The result is positive when the absolute cosine
     * between them is below cosAngle, so the direction or its reverse is farther apart than that
     * angle.
     */
    private static int compareAngle2d(Vector3d v1, Vector3d v2, double cosAngle) {
        double ilen1 = 1 / len2d(v1);
        double ilen2 = 1 / len2d(v2);
        double dot2d = dot(v1.x * ilen1, v1.y * ilen1, v2.x * ilen2, v2.y * ilen2);
        return Double.compare(cosAngle, Math.abs(dot2d));
    }

    private static double len2d(Vector3d v) {
        return Math.sqrt(v.x * v.x + v.y * v.y);
    }

    private static double dot(double v1x, double v1y, double v2x, double v2y) {
        return v1x * v2x + v1y * v2y;
    }

    public boolean isStuckForAtLeast(KB kb, double time) {
        // Stuck time is compared with a 1e-9 tolerance, and the agent must still be stuck and not
        // waiting right now.
        return theUtil.ge(stuckTime, time, 1e-9) && isStuckOrient(kb);
    }

    protected int getCorrespondingOccCount() {
        return correspondingOccCount;
    }

    protected OccAnim calcAnim(TriPoint loc, Vector3d vel, Supplier<OccAnim> baseAnim) {
        // Beds always show the flat idle animation. A wheelchair idles while it carries attached
        // agents and otherwise idles or moves to match the base animation. All other bodies use
        // the base animation.
        switch (getBody().animType) {
        case BED:
            return OccAnim.IDLEBEDFLAT;
        case WHEELCHAIR: {
            if (agent.getAssistedEvacClientModule().isPresent()
                && agent.getAssistedEvacClientModule().get().getAttachedAgentsCount() > 0) {
                return OccAnim.WHEELCHAIR_IDLE;
            }
            OccAnim sanim = baseAnim.get();
            return sanim.isIdle() ? OccAnim.WHEELCHAIR_IDLE : OccAnim.MOVE_WHEELCHAIR;
        }
        default:
            return baseAnim.get();
        }
    }

    protected List<Point3d> getStaticAttachedAgentsPositions() {
        return getBody().getStaticAttachedAgentsPositions();
    }
}
