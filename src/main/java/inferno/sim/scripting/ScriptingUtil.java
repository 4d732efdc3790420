package inferno.sim.scripting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Look-ups by name for the objects the scripts' API offers.
 */
public final class ScriptingUtil {
	private ScriptingUtil() {
	}

	/**
	 * @return the first of items whose name (given by nameOf) is name, or null if none is
	 */
	public static Object find(String name, Function<Object, String> nameOf, Collection<?> items) {
		for (Object o : items)
			if (name.equals(nameOf.apply(o)))
				return o;
		return null;
	}

	/**
	 * @return the items whose whole name (given by nameOf) matches the regular expression regex, in order
	 */
	public static List<?> findAll(String regex, Function<Object, String> nameOf, Collection<?> items) {
		Pattern p = Pattern.compile(regex);
		List<Object> res = new ArrayList<>();
		for (Object o : items)
			if (p.matcher(nameOf.apply(o)).matches())
				res.add(o);
		return res;
	}
}
