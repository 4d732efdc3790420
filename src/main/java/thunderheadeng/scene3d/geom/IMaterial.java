package thunderheadeng.scene3d.geom;

/**
 * A surface material of drawable geometry.
 */
public interface IMaterial {
}
