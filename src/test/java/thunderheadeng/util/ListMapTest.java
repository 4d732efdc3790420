/*
 * Checks that ListMap.remove returns the removed value and drops its key, and that clear empties
 * the map.
 */
package thunderheadeng.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ListMapTest {
	@Test
	public void removeAndClear() {
		ListMap<String, Integer> m = new ListMap<>();
		m.put("a", 1);
		m.put("b", 2);
		assertEquals(Integer.valueOf(1), m.remove("a"));
		assertFalse(m.containsKey("a"));
		assertEquals(1, m.size());
		m.clear();
		assertTrue(m.isEmpty());
	}
}
