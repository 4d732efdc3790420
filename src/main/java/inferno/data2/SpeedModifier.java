package inferno.data2;

import java.io.Serializable;

/**
 * How a piece of terrain changes an occupant's speed: a factor on walking speed, and the speed of
 * the terrain itself (escalators, moving walkways; 0 for stationary terrain). Value equality.
 */
public class SpeedModifier implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double d_walkFactor;
	private final double d_terrainSpeed;

	/**
	 * @param walkFactor factor on the occupant's walking speed
	 * @param terrainSpeed speed of the terrain in its direction of travel, m/s (0 if stationary)
	 */
	public SpeedModifier(double walkFactor, double terrainSpeed) {
		d_walkFactor = walkFactor;
		d_terrainSpeed = terrainSpeed;
	}

	/**
	 * The speed over ground of an occupant who walks at walkSpeed on level stationary ground.
	 * On moving terrain an occupant who walks on it adds their walk to the terrain's speed; one who
	 * does not stands and moves at the terrain's speed.
	 */
	public double getAbsoluteSpeed(double walkSpeed, boolean walkOnMovingTerrain) {
		if (d_terrainSpeed == 0)
			return walkSpeed * d_walkFactor;
		return walkOnMovingTerrain ? d_terrainSpeed + walkSpeed * d_walkFactor : d_terrainSpeed;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SpeedModifier))
			return false;
		SpeedModifier m = (SpeedModifier) o;
		return Double.compare(m.d_walkFactor, d_walkFactor) == 0 && Double.compare(m.d_terrainSpeed, d_terrainSpeed) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(d_walkFactor) * 31 + Double.hashCode(d_terrainSpeed);
	}
}
