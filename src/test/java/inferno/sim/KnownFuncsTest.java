package inferno.sim;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point2d;

import org.junit.Test;

import inferno.data2.ANode;
import inferno.data2.SpeedModifier;
import inferno.data2.StairData;
import inferno.data2.Tri;
import inferno.data2.value.ConstFunction1d;

public class KnownFuncsTest {
	private static final double E = 1e-4;
	private static final double FT = 0.3048;

	/** SFPE: speed = k(1 - 0.266 D), taken relative to its value at D = 0.55 and floored at 0.15. */
	private static double sfpe(double d) {
		return Math.max(0.15, Math.min(1, (1 - 0.266 * d) / (1 - 0.266 * 0.55)));
	}

	@Test
	public void sfpeSpeedDensityCurveAndSpecificFlow() {
		for (double d : new double[] { 0, 0.3, 0.55, 1.0, 2.0, 3.0, 3.5, 10 })
			assertEquals("D=" + d, sfpe(d), KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM.get(d), E);
		assertEquals(0.15, KnownFuncs.getSFPEFundamentalDiagram(0.15).get(100), 1e-12);
		// specific flow = speed factor * 1.19 * D, the factor scaled by k / 1.4
		assertEquals(sfpe(1.5) * 1.19 * 1.5, KnownFuncs.getSpecificFlow(1.5, 1.4, KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM), E);
		assertEquals(sfpe(1.5) * 1.19 * 1.5 * 1.08 / 1.4,
				KnownFuncs.getSpecificFlow(1.5, 1.08, KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM), E);
	}

	@Test
	public void stairFactorFollowsSfpeTable() {
		// SFPE k for stair riser/tread (in): 7/11 -> 1.08, 6.5/12 -> 1.16, 7.5/10 -> 1.00; level 1.4
		assertEquals(1.08, KnownFuncs.kForStairs(7.0 / 11), 0.005);
		assertEquals(1.16, KnownFuncs.kForStairs(-6.5 / 12), 0.005);
		assertEquals(1.00, KnownFuncs.kForStairs(7.5 / 10), 0.005);
		ANode stair = new ANode();
		stair.stairData = new StairData(7 * 0.0254, 11 * 0.0254);
		assertEquals(KnownFuncs.kForStairs(7.0 / 11), KnownFuncs.kForNode(stair), 1e-12);
		assertEquals(1.4, KnownFuncs.kForNode(new ANode()), 0);
	}

	@Test
	public void terrainSlopeAndSpeeds() {
		ANode stair = new ANode();
		stair.stairData = new StairData(0.18, 0.28);
		SpeedModifier still = new SpeedModifier(1, 0);
		Tri stairTri = new Tri(stair, Tri.Terrain.STAIR, 0.9, still);
		Tri ramp = new Tri(new ANode(), Tri.Terrain.RAMP, -0.1, still);
		Tri open = new Tri(new ANode(), Tri.Terrain.OPEN, 0.3, still);
		assertEquals(0.18 / 0.28, KnownFuncs.getTerrainSlope(stairTri), 1e-12);
		assertEquals(-0.1, KnownFuncs.getTerrainSlope(ramp), 0);
		assertEquals(0, KnownFuncs.getTerrainSlope(open), 0);

		ConstFunction1d half = new ConstFunction1d(0.5);
		double slopeFrac = KnownFuncs.SFPE_STAIR_FUNCTION.get(0.18 / 0.28);
		assertEquals(1.2 * slopeFrac * 0.5, KnownFuncs.getSlopedSpeed(1.2, false, KnownFuncs.SFPE_STAIR_FUNCTION, half, stairTri, 2), 1e-12);
		assertEquals(1.2, KnownFuncs.getSlopedSpeed(1.2, false, KnownFuncs.SFPE_STAIR_FUNCTION, half, null, 2), 0);
		// on an escalator at 0.5 m/s: standing moves with it, walking adds to it
		Tri escalator = new Tri(stair, Tri.Terrain.STAIR, 0, new SpeedModifier(1, 0.5));
		assertEquals(0.5, KnownFuncs.getOpenSpeed(1.2, false, half, escalator, 2), 1e-12);
		assertEquals(0.5 + 0.6, KnownFuncs.getOpenSpeed(1.2, true, half, escalator, 2), 1e-12);
	}

	@Test
	public void maxPersonsAndInterPersonSpeed() {
		assertEquals(18, KnownFuncs.maxPersons(10, 1.88));
		assertEquals(3, KnownFuncs.maxPersons(1, 2.9999999));
		assertEquals(0, KnownFuncs.velInterPerson(0.1), 0);
		assertEquals(0, KnownFuncs.velInterPerson(0.2), 0);
		assertEquals(0.7, KnownFuncs.velInterPerson(0.7), 1e-12);
		assertEquals(1.4, KnownFuncs.velInterPerson(1.2), 0);
		assertEquals(1.4, KnownFuncs.velInterPerson(3), 0);
	}

	@Test
	public void fruinModuleAndSpacing() {
		// on the axes the module is interpolated between the contours (3 ft^2 at 1.63 ft, 5 ft^2 at
		// 2.11 ft ahead, 2.03 ft aside), and the spacing for a module is the inverse
		assertEquals(5 * FT * FT, KnownFuncs.getFruinModule(2.11 * FT, 0), 1e-9);
		assertEquals(5 * FT * FT, KnownFuncs.getFruinModule(0, -2.03 * FT), 1e-9);
		assertEquals(4 * FT * FT, KnownFuncs.getFruinModule(1.87 * FT, 0), 1e-9);
		assertEquals(1 / (4 * FT * FT), KnownFuncs.getFruinDensity(1.87 * FT, 0), 1e-6);
		assertEquals(0, KnownFuncs.getFruinModule(0, 0), 0);

		Point2d p = new Point2d();
		KnownFuncs.getSpacingFromModule(4 * FT * FT, 1, 0, p);
		assertEquals(1.87 * FT, p.x, 1e-9);
		assertEquals(0, p.y, 1e-9);
		KnownFuncs.getSpacingFromDensity(1 / (5 * FT * FT), 0, 1, p);
		assertEquals(0, p.x, 0);
		assertEquals(2.03 * FT, p.y, 1e-9);
		// diagonal: the point lies on the ellipse of the 10 ft^2 contour
		KnownFuncs.getSpacingFromModule(10 * FT * FT, 1, 1, p);
		double a = 3.55 * FT, b = 3.05 * FT;
		assertEquals(p.x, p.y, 1e-9);
		assertEquals(1, p.x * p.x / (a * a) + p.y * p.y / (b * b), 1e-9);
		KnownFuncs.getSpacingFromModule(0, 1, 1, p);
		assertEquals(new Point2d(0, 0), p);
	}
}
