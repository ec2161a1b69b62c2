/*
 * Checks OrderProperties and NumberOrderHelper; Entry wraps any Number as a NumberOrderer so that
 * mixed Number types can be sorted by value in either direction.
 */
package cn.com.fenvabex.jee.order;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class OrderTest {

	static class Entry implements NumberOrderer {
		final Number n;

		Entry(Number n) {
			this.n = n;
		}

		public Number getOrderNumber() {
			return n;
		}
	}

	private static List<Number> sorted(boolean desc, Number... numbers) {
		List<Entry> entries = new ArrayList<Entry>();
		for (Number n : numbers)
			entries.add(new Entry(n));
		Collections.sort(entries, new NumberOrderHelper(desc));
		List<Number> result = new ArrayList<Number>();
		for (Entry e : entries)
			result.add(e.n);
		return result;
	}

	@Test
	public void orderPropertiesAndNumberOrder() {
		OrderProperties props = new OrderProperties();
		props.addProperty("name", false);
		props.addProperty("name", false);
		props.addProperty("name", true);
		// The repeated (name, false) is kept once, while (name, true) counts as a different
		// property and is added.
		assertEquals(Arrays.asList(new OrderProperty("name", false), new OrderProperty("name", true)), props.getProps());

		// Float, Integer and Long are compared by numeric value, so the order is 0.5f < 1 < 2L <
		// 3.
		assertEquals(Arrays.<Number>asList(0.5f, 1, 2L, 3), sorted(false, 3, 1, 0.5f, 2L));
		assertEquals(Arrays.<Number>asList(3, 2L, 1, 0.5f), sorted(true, 3, 1, 0.5f, 2L));
		// Integer 2 and Double 2.0 compare as equal in both directions.
		assertEquals(0, new NumberOrderHelper(false).compare(new Entry(2), new Entry(2.0)));
		assertEquals(0, new NumberOrderHelper(true).compare(new Entry(2), new Entry(2.0)));
	}
}
