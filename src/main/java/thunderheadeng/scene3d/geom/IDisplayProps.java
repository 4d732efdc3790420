package thunderheadeng.scene3d.geom;

/**
 * Display settings a scene asks when it builds drawable geometry.
 */
public interface IDisplayProps {
}
