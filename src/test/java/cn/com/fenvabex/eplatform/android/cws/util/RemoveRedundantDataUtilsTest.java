/*
 * Checks RemoveRedundantDataUtils on a SparseArray of pages keyed 1 to 4. Position 3 removes keys
 * 3 and 4, leaving keys 1 and 2 in order.
 */
package cn.com.fenvabex.eplatform.android.cws.util;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import cn.com.fenvabex.jee.android.crud.CrudListResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoveRedundantDataUtilsTest {

	@Test
	public void dropsPagesAtAndAfterPosition() {
		SparseArray<CrudListResult> pages = new SparseArray<CrudListResult>();
		for (int page = 1; page <= 4; page++)
			pages.put(page, new CrudListResult());
		// The page at the given position is removed too, not only later ones.
		RemoveRedundantDataUtils.RemoveRedundantData(pages, 3);
		assertEquals(2, pages.size());
		assertEquals(1, pages.keyAt(0));
		assertEquals(2, pages.keyAt(1));
	}
}
