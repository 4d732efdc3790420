package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * General helpers: tolerant comparisons, interpolation and collection utilities.
 */
public final class theUtil {
	/** Whether a and b differ by no more than tol. */
	public static boolean eq(double a, double b, double tol) {
		return Math.abs(a - b) <= tol;
	}

	/** Whether a is greater than b by more than tol. */
	public static boolean gt(double a, double b, double tol) {
		return a > b + tol;
	}

	/** Whether a is less than b by more than tol. */
	public static boolean lt(double a, double b, double tol) {
		return a < b - tol;
	}

	/** Whether a is greater than or within tol of b. */
	public static boolean ge(double a, double b, double tol) {
		return a >= b - tol;
	}

	/** Whether a is less than or within tol of b. */
	public static boolean le(double a, double b, double tol) {
		return a <= b + tol;
	}

	/** -1, 0 or 1 as a is less than, within tol of, or greater than b. */
	public static int compare(double a, double b, double tol) {
		return eq(a, b, tol) ? 0 : (a < b ? -1 : 1);
	}

	/** Linear interpolation from a (t = 0) to b (t = 1). */
	public static double lerp(double a, double b, double t) {
		return a + (b - a) * t;
	}

	/** Whether both are null or equal. */
	public static boolean equal(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/** Whether any of the bits of mask are set in flags. */
	public static boolean testAny(int flags, int mask) {
		return (flags & mask) != 0;
	}

	/** A colour component in [0,1] as a byte holding [0,255] (unsigned, as Color3b reads it). */
	public static byte toCCb(float c) {
		return (byte) Math.max(0, Math.min(255, Math.round(c * 255f)));
	}

	/** A new seed drawn from the generator. */
	public static long randomSeed(Random rng) {
		return rng.nextLong();
	}

	/** The values as a primitive array. */
	public static double[] toDoubleArray(Collection<? extends Number> vals) {
		double[] arr = new double[vals.size()];
		int i = 0;
		for (Number n : vals)
			arr[i++] = n.doubleValue();
		return arr;
	}

	/** The elements that pass the filter, in order. */
	public static <T> List<T> filter(Collection<? extends T> items, Predicate<? super T> f) {
		List<T> out = new ArrayList<>();
		for (T t : items)
			if (f.test(t))
				out.add(t);
		return out;
	}

	/** The elements that are instances of the class, in order. */
	public static <T> List<T> filter(Collection<?> items, Class<T> c) {
		List<T> out = new ArrayList<>();
		for (Object o : items)
			if (c.isInstance(o))
				out.add(c.cast(o));
		return out;
	}

	/** The function applied to each element, in order. */
	public static <T, R> List<R> map(Collection<? extends T> items, Function<? super T, ? extends R> f) {
		List<R> out = new ArrayList<>();
		for (T t : items)
			out.add(f.apply(t));
		return out;
	}

	/** Whether a is 0 within tol. */
	public static boolean eq0(double a, double tol) {
		return Math.abs(a) <= tol;
	}

	/** Whether a ≥ -tol (0 or more, within tol); a negative tol demands a ≥ |tol|. */
	public static boolean ge0(double a, double tol) {
		return a >= -tol;
	}

	/** Whether a ≤ tol (0 or less, within tol); a negative tol demands a ≤ tol. */
	public static boolean le0(double a, double tol) {
		return a <= tol;
	}
}
