/*
 * Builds framework widgets in a plain Robolectric activity and checks what they render. It covers
 * the search view's plate background, an inflated tab's title, and how LoadToMoreGridviewAdapter
 * packs items into rows of a fixed column count.
 */
package cn.com.fenvabex.jee.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.fenvabex.jee.android.adapter.LoadToMoreGridviewAdapter;
import cn.com.fenvabex.jee.android.util.UIHelper;
import cn.com.fenvabex.jee.android.widget.CustomSearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class FrameworkViewsTest {

	/**
	 * JUnit makes a new test instance for each method, so each test gets its own activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void searchPlateHasGreenBackground() {
		CustomSearchView search = new CustomSearchView(activity);
		// The platform's search_plate id is looked up by name, since it is not in this project's R
		// class.
		View plate = search.findViewById(activity.getResources().getIdentifier("android:id/search_plate", null, null));
		assertEquals(R.drawable.textfield_searchview_green, Shadows.shadowOf(plate.getBackground()).getCreatedFromResId());
	}

	@Test
	public void tabViewShowsTitle() {
		View tab = UIHelper.inflateTabView(activity, R.layout.tab_indicator_green,
				cn.com.fenvabex.eplatform.android.cws.R.id.text1, R.string.ok_label);
		assertEquals(activity.getString(R.string.ok_label),
				((TextView) tab.findViewById(cn.com.fenvabex.eplatform.android.cws.R.id.text1)).getText().toString());
	}

	@Test
	public void gridRowShowsColumnsItems() {
		final String[] items = { "a", "b", "c", "d", "e", "f", "g" };
		LoadToMoreGridviewAdapter adapter = new LoadToMoreGridviewAdapter(activity, 3) {
			// Rows are items over columns rounded up: (7 + 3 - 1) / 3 = 3 rows.
			public int getCount() { return (items.length + columns - 1) / columns; }
			// Positions past the end give an empty string, filling the last row's spare cells.
			public Object getItem(int i) { return i < items.length ? items[i] : ""; }
			public long getItemId(int position) { return position; }
			public int getItemLayoutId() { return R.layout.pull_to_refresh_header; }
			public View initItemSubView(int i) { return new TextView(ctx); }
			public void processView(Object item, View v, int index) { ((TextView) v).setText((String) item); }
		};
		ViewGroup row = (ViewGroup) adapter.getView(1, null, null);
		assertEquals("def", texts(row, 3));
		// Reusing row for position 2 shows g followed by two empty cells, so the joined text is
		// just g.
		assertEquals("g", texts((ViewGroup) adapter.getView(2, row, null), 3));
	}

	private static String texts(ViewGroup row, int columns) {
		StringBuilder sb = new StringBuilder();
		for (int i = row.getChildCount() - columns; i < row.getChildCount(); i++)
			sb.append(((TextView) row.getChildAt(i)).getText());
		return sb.toString();
	}
}
