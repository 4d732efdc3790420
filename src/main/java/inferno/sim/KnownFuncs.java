package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tri;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;

import java.util.function.ToDoubleFunction;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.util.theUtil;

public class KnownFuncs {
	
	/**
	 * Speed fraction is 1 up to a density of 0.55 and then falls linearly to 0.15 at a density of
	 * about 3.28, since b2 = 1 + 0.3116*0.55 = 1.1714 and x_min = (0.15 - 1.1714)/-0.3116.
	 */
	public static final IFunction1d SFPE_FUNDAMENTAL_DIAGRAM = getSFPEFundamentalDiagram(0.15);
	/**
	 * Arguments are (slope, speed fraction) pairs: 1.0 at slope 0, falling to about 0.024 at slope
	 * 1.8.
	 */
	public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(false, 
			0,1.0, .5,0.878571428571428700, 0.541,0.828571428571428500, 0.638,0.771428571428571600, 0.748,0.714285714285714300, 
			1.8,0.024285714285714290);
	/**
	 * This is 0.78/0.78 = 1, so ramps never slow agents by slope; only density does.
	 */
	public static final IFunction1d SFPE_RAMP_FUNCTION = new ConstFunction1d(0.78/0.78);
	public static final SlopeSpeed SFPE_STAIR_SPEED = new SlopeSpeed(SFPE_STAIR_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM, SFPE_STAIR_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM); 
	public static final SlopeSpeed SFPE_RAMP_SPEED = new SlopeSpeed(SFPE_RAMP_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM, SFPE_RAMP_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM);
	
	/**
	 * velFactor divides k by the same 1.4, so open floor yields a factor equal to the density
	 * curve alone.
	 */
	public static double kForOpen() {
		return 1.4;
	}
	
	public static double kForStairs(double slope) {
		// Absolute slope, so going up and going down a stair use the same factor.
		return kForOpen() * SFPE_STAIR_FUNCTION.get(Math.abs(slope));
	}
	
	// Specific flow: speed factor times 1.19 times density.
	public static double getSpecificFlow(double D, double k, IFunction1d curve) {
		// With a speed factor of 1 and D = 0.5, the flow is 1.19 * 0.5 = 0.595.
		return velFactor(D, k, curve) * 1.19 * D;
	}
	
	// returns the maximum # of people that can fit on the given area
	public static int maxPersons(double area, double dmax) {
		double num = dmax * area;
		double floor = Math.floor(num);
		double ceil = floor + 1;
		// Rounds up when num is within 1e-6 of the next integer, so a product like 2.9999999
		// counts as 3 persons rather than 2.
		if (theUtil.eq(num, ceil, 1e-6)) { return (int)ceil; }
		else { return (int)floor; }
	}

	// Speed factor from density, scaled by k relative to the open-floor k.
	public static double velFactor(double rho, double k, IFunction1d fdf) {
		return k/1.4 * fdf.get(rho);
	}
	
	/**
	 * 0 below 0.2 m, rising linearly to 1.4 at 1.2 m; for example 0.7 m gives 0.7. NaN fails every
	 * test and returns -1.
	 */
	public static double velInterPerson(double dist) {
		if (dist < 0.2) return 0;
		if (0.2 <= dist && dist < 1.2) return linInterp(0.2,0,1.2,1.4,dist);
		if (1.2 <= dist) return 1.4;
		assert false;
		return -1;
	}
	
	/**
	 * Gets linear interpolation along line formed by points (x1,y1) and (x2,y2)
	 */
	public static double linInterp(double x1, double y1, double x2, double y2, double x) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		// x1 == x2 divides by zero; callers must pass distinct x values.
		double t = (x - x1)/dx;
		return y1 + t * dy;
	}
	
	/**
	 * Returns y at x for line y=ax+b
	 */
	public static double yAt(double a, double x, double b) {
		return a * x + b;
	}

	/**
	 * Gets agent's open walking speed.
	 * @param maxVel unobstructed walking speed
	 * @param walkOnMovingTerrain whether the agent walks on moving terrain
	 * @param speedFracDensity speed fraction as a function of density
	 * @param mt terrain triangle, or null
	 * @param dens occupant density
	 */
	public static double getOpenSpeed(double maxVel, boolean walkOnMovingTerrain, IFunction1d speedFracDensity, Tri mt, double dens) {
		double absSpeed = maxVel;
		// With no terrain triangle, maxVel is returned with no density or terrain factor.
		if (mt != null) {
			// speed factor from density
			absSpeed *= speedFracDensity.get(dens);
			// multiply walk speed by moving or stationary factor
			absSpeed = mt.getSpeedModifier().getAbsoluteSpeed(absSpeed, walkOnMovingTerrain);
		}
		return absSpeed;
	}
	
	/**
	 * Gets agent's speed on slope.
	 * @param maxVel unobstructed walking speed
	 * @param walkOnMovingTerrain whether the agent walks on moving terrain
	 * @param slopeSpeedFrac speed fraction as a function of slope
	 * @param densitySpeedFrac speed fraction as a function of density
	 * @param mt terrain triangle, or null
	 * @param dens occupant density
	 */
	public static double getSlopedSpeed(double maxVel, boolean walkOnMovingTerrain, IFunction1d slopeSpeedFrac, IFunction1d densitySpeedFrac, Tri mt, double dens) {
		double absSpeed = maxVel;
		if (mt != null) {
			absSpeed *= slopeSpeedFrac.get(Math.abs(getTerrainSlope(mt)));
			absSpeed *= densitySpeedFrac.get(dens);
			// multiply walk speed by moving or stationary factor
			absSpeed = mt.getSpeedModifier().getAbsoluteSpeed(absSpeed, walkOnMovingTerrain);
		}
		return absSpeed;
	}
	
	/**
	 * Get slope of terrain by node-dependent-method (stair or ramp)
	 * @return Slope in (rise/run). 0 for levels.
	 */
	public static double getTerrainSlope(Tri tri) {
		// Ramp slope comes from the triangle itself, stair slope from its node's stair data; all
		// other terrain counts as level.
		switch (tri.terrain) {
		case RAMP: {
			return tri.actualSlope;
		}
		case STAIR: {
			return tri.node.stairData.getSlope();
		}
		default:
			return 0;
		}
	}
	
	public static double kForNode(ANode node) {
		if (node.stairData != null) {
			return kForStairs(node.stairData.getSlope());
		} else {
			return kForOpen();
		}
	}
	
	
	// Elliptical Fruin space contours, given in feet and converted to meters.
	public static class FruinSpaceContour {
		/**
		 * b2da2 is precomputed for the line/ellipse intersection in getFruinVal and
		 * getSpacingFromModule.
		 */
		public final double a2, a, b2, b, b2da2, module;
		public FruinSpaceContour(double aft, double bft, double moduleFt2) {
			a = NonSI.FOOT.getConverterTo(SI.METER).convert(aft);
			a2 = a * a;
			b = NonSI.FOOT.getConverterTo(SI.METER).convert(bft);
			b2 = b * b;
			b2da2 = b2/a2;
			module = NonSI.FOOT.pow(2).getConverterTo(SI.METER.pow(2)).convert(moduleFt2);
		}
	}

	/**
	 * Contours must stay in ascending size and module; the zero contour at index 0 is the inner
	 * bound for the first interpolation.
	 */
	private static final FruinSpaceContour[] s_fruinContours = new FruinSpaceContour[] {
			new FruinSpaceContour(0, 0, 0),
			new FruinSpaceContour(1.630, 1.630, 3.0),
			new FruinSpaceContour(2.110, 2.030, 5.0),
			new FruinSpaceContour(3.550, 3.050, 10.0),
			new FruinSpaceContour(5.000, 3.540, 20.0),
		};
	
	
	/**
	 * Returns the Fruin module, linear-interpolated between the contours.
	 */
	public static double getFruinModule(double xm, double ym) {
		return getFruinVal(xm, ym, c -> c.module);
	}
	
	/**
	 * Computes the space each pax take up given positions of a pax.
	 * @param xl x-location of agent relative to x-axis of fruin space.
	 * @param yl y-location of agent relative to x-axis of fruin space.
	 * @return Density in 1/m^2.
	 */
	public static double getFruinDensity(double xl, double yl) {
		// At (0,0) the module is 0, so the density is infinite.
		return 1.0/getFruinModule(xl, yl);
	}
	
	/**
	 * Gives the point's offset with x along seekDirN and y across it; z is ignored.
	 */
	public static void toFruinSpace(Point3d origin, Vector2d seekDirN, Point3d p, Point2d out) {
		// MATRIX to rotate seekDir to x-axis of fruin system (must be unit vector)
		// [ x  y ][x']
		// [-y  x ][y']
		// = [ xl ]
		// = [ yl ]
		double m00 =  seekDirN.x;
		double m01 =  seekDirN.y;
		double m10 = -seekDirN.y;
		double m11 =  seekDirN.x;
		
		// translation to models origin
		double dx = p.x - origin.x;
		double dy = p.y - origin.y;
		
		// matrix x vector
		out.x =  m00 * dx + m01 * dy;
		out.y =  m10 * dx + m11 * dy;
	}
	
	/**
	 * Gets Fruin value, calculated from nearest "corner" points linear-interpolated onto a line from origin to dimensions
	 */
	public static double getFruinVal(double xl, double yl, ToDoubleFunction<FruinSpaceContour> valFunc) {
		if (xl == 0 && yl == 0) { return valFunc.applyAsDouble(s_fruinContours[0]); }
		
		double lm  = xl == 0 ? Double.POSITIVE_INFINITY : Math.abs(yl/xl);
		double lm2 = xl == 0 ? Double.POSITIVE_INFINITY : lm*lm;
		// t2 is the squared ratio of the contour's radius along the ray to the point's distance,
		// so t = 1 is where the point lies.
		double iDistSqP = 1.0/(xl*xl + yl*yl);
		double lowert2 = 0;
		
		// Worked case at (1, 0): t is 0.643 for contour 2 and 1.082 for contour 3, so the module
		// is 0.465 + 0.813*0.465 = 0.84 m^2.
		for (int m=1; m<s_fruinContours.length; m++) {
			FruinSpaceContour contour = s_fruinContours[m];
			double xi2, yi2;
			// To find the intersection between line and contour:
			// ellipse: x^2/a^2 + y^2/b^2 = 1.
			// line: y=m*x.
			// Solve for x and y:
			// x^2 = b2/(lm2 + b2da2), where lm2 = m*m and b2da2 = b2/a2
			// y2 = b2da2 * (a2 - x^2)
			if (xl == 0) {
				xi2 = 0;
				yi2 = contour.b2;
			} else {
				// x^2 = b2/(lm2 + b2da2), where lm2 = m*m and b2da2 = b2/a2
				xi2 = contour.b2 / (lm2 + contour.b2da2);
				if (xi2 > contour.a2) { continue; }
				// y2 = b2da2 * (a2 - x^2)
				yi2 = contour.b2da2*(contour.a2 - xi2);
			}
			// interpolation coefficient = distance to point
			double t2 = (xi2 + yi2)*iDistSqP;
			// Past the outermost contour, the last two contours are extrapolated linearly rather
			// than clamped.
			if (t2 >= 1 || m == s_fruinContours.length-1) {
				double lowert = Math.sqrt(lowert2);
				double uppert = Math.sqrt(t2);
				return linInterp(lowert, valFunc.applyAsDouble(s_fruinContours[m-1]), uppert, valFunc.applyAsDouble(contour), 1.0);
			}
			lowert2 = t2;
		}
	
		assert false;
		return Double.NaN;
	}
	
	/**
	 * Computes the spacing along the direction (xl, yl) that corresponds to the given density.
	 */
	public static void getSpacingFromDensity(double density, double xl, double yl, Point2d out) {
		// A density of 0 gives an infinite module, which matches no contour and keeps the
		// outermost axes.
		getSpacingFromModule(1.0/density, xl, yl, out);
	}
	
	/**
	 * Computes the spacing along the direction (xl, yl) that corresponds to the given module.
	 */
	public static void getSpacingFromModule(double module, double xl, double yl, Point2d out) {
		if (module == 0) { out.set(0,0); return; }
		
		double lm  = xl == 0 ? Double.POSITIVE_INFINITY : Math.abs(yl/xl);
		double lm2 = xl == 0 ? Double.POSITIVE_INFINITY : lm*lm;
		double xi, yi;
		// Modules larger than the last contour's use its axes unchanged.
		double a = s_fruinContours[s_fruinContours.length-1].a;
		double b = s_fruinContours[s_fruinContours.length-1].b;
		
		// interpolate the ellipse axes between the contours bracketing the module
		for (int m=1; m<s_fruinContours.length; m++) {
			FruinSpaceContour contour = s_fruinContours[m];
			
			if (module <= contour.module) {
				FruinSpaceContour prevContour = s_fruinContours[m-1];
				
				// Below the first nonzero contour, the axes are interpolated up from the zero
				// contour.
				double t = (module - prevContour.module)/(contour.module - prevContour.module);
				a = theUtil.lerp(prevContour.a, contour.a, t);
				b = theUtil.lerp(prevContour.b, contour.b, t);
				break;
			}
		}
		
		if (xl == 0) {
			xi = 0;
			yi = b;
		}
		else {
			// From here on, a and b hold the squared axes.
			a = a*a;
			b = b*b;
			
			// x^2 = b2/(lm2 + b2da2), where lm2 = m*m and b2da2 = b2/a2
			xi = b / (lm2 + b / a);
			if (xi > a) { out.set(0,0); return; }
			// y2 = b2da2 * (a2 - x^2)
			yi = b / a * (a - xi);
			
			xi = Math.sqrt(xi);
			yi = Math.sqrt(yi);
		}
		
		out.set(xi, yi);
	}
	
	
	public static double getFruinStrideLength(double v) {
		// Stride length is clamped at both ends; for example v = 0.8 gives 0.643 +
		// (0.202/0.401)*0.437 = 0.863.
		if (v <= 0) { return 0.528; }
		if (v <= 0.598) { return linInterp(0, 0.528, 0.598, 0.643, v); }
		if (v <= 0.999) { return linInterp(0.598, 0.643, 0.999, 1.08, v); }
		if (v <= 1.2) { return linInterp(0.999, 1.08, 1.2, 1.524, v); }
		return 1.524;
	}
	
	/**
	 * Given distance on center.
	 * @return multiplier
	 */
	public static double getFruinSpeedFactorFromStrideSpacing(double distOnCenter) {
		// xs are the breakpoint outputs of getFruinStrideLength; the middle factor is 50/60, about
		// 0.833.
		final double[] xs = new double[] { 0.643, 1.08, 1.524 };
		final double[] ys = new double[] { 0.49833333333333335,
									 	   1.0 - 10.0/60.0,
									 	   1.0 -  0.0/60.0
									 	 };
		
		if (distOnCenter <= xs[0]) { return ys[0]; }
		
		for (int i=1; i<xs.length; i++) {
			if (distOnCenter <= xs[i]) {
				return linInterp(xs[i-1], ys[i-1], xs[i], ys[i], distOnCenter);
			}
		}
		
		return ys[ys.length-1];
	}
	
	public static double getFruinLateralSpacing(double v) {
		if (v <= 0) { return 0.61; }
		if (v <= 0.6) { return linInterp(0, 0.61, 0.6, 0.62, v); }
		if (v <= 1.0) { return linInterp(0.6, 0.62, 1.0, 0.93, v); }
		if (v <= 1.2) { return linInterp(1.0, 0.93, 1.2, 1.08, v); }
		return 1.08;
	}
	
	/**
	 * Given distance on center.
	 * @return multiplier
	 */
	public static double getFruinSpeedFactorFromLateralSpacing(double distOnCenter) {
		// xs are the breakpoint outputs of getFruinLateralSpacing.
		final double[] xs = new double[] { 0.62, 0.93, 1.08 };
		final double[] ys = new double[] { 0.5,
									 	   1.0 - 10.0/60.0,
									 	   1.0 -  0.0/60.0
									 	 };
		
		if (distOnCenter <= xs[0]) { return ys[0]; }
		
		for (int i=1; i<xs.length; i++) {
			if (distOnCenter <= xs[i]) {
				return linInterp(xs[i-1], ys[i-1], xs[i], ys[i], distOnCenter);
			}
		}
		
		return ys[ys.length-1];
	}
	
	/**
	 * Given distance from wall.
	 * @return multiplier
	 */
	public static double getSpeedFactorFromLateralWallSpacing(double distOnCenter) {
		// Factor is 0.5 up to 0.62 m from the wall and reaches 1 at 0.85 m.
		final double[] xs = new double[] { 0.62, 0.85 };
		final double[] ys = new double[] { 0.5,
									 	   1.0 -  0.0/60.0
									 	 };
		
		if (distOnCenter <= xs[0]) { return ys[0]; }
		
		for (int i=1; i<xs.length; i++) {
			if (distOnCenter <= xs[i]) {
				return linInterp(xs[i-1], ys[i-1], xs[i], ys[i], distOnCenter);
			}
		}
		
		return ys[ys.length-1];
	}
	
	
	public static IFunction1d getSFPEFundamentalDiagram(double minSpeedFrac) {
		double a = 0.266;
		
		double m = -0.31158486587794304;
		double b2 = 1.0 - m*0.55; 
		double x_min = (minSpeedFrac - b2)/m;
		
		double[] x = new double[] { 0.55, x_min };
		double[] y = new double[] { 1, minSpeedFrac };
		
		return new PiecewiseFunction1d(x, y, false);
	}
	
}
