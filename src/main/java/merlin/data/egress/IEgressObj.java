package merlin.data.egress;

/**
 * An object of the egress model (room, door, occupant...) that the editor draws.
 */
public interface IEgressObj {
}
