/*
 * A SearchView that, when built, finds the platform's search plate by its fully qualified resource
 * name and gives it a custom drawable background.
 */
package cn.com.fenvabex.jee.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SearchView;

import cn.com.fenvabex.jee.android.R;

public class CustomSearchView extends SearchView {

	public CustomSearchView(Context context) {
		this(context, null);
	}

	public CustomSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Sets the background of the search plate
		final int searchPlateId = getCustomIdentifier("android:id/search_plate",
				null, null);
		setSubViewBackGround(searchPlateId, R.drawable.textfield_searchview_green);

	}

	public int getCustomIdentifier(String name, String defType,
			String defPackage) {
		try {
			// A fully qualified name needs no type or package, so both may be null; getIdentifier
			// returns 0 rather than throwing when nothing matches.
			return getContext().getResources().getIdentifier(name, defType,
					defPackage);
		} catch (Exception e) {
			throw new IllegalStateException(
					"Unable to modify the background of " + name);
		}
	}

	public void setSubViewBackGround(int id, int resId) {
		View v = findViewById(id);
		// A zero or unmatched id finds no view, so the background stays as it was.
		if (v != null)
			v.setBackgroundResource(resId);
	}
}
