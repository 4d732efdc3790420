package thunderheadeng.scene3d.geom;

/**
 * How one drawable primitive (faces or edges) looks.
 */
public interface IPrimProps {
}
