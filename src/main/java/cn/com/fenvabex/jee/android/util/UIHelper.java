/*
 * Inflates a layout without a parent and sets the text of one TextView inside it from a string
 * resource id.
 */
package cn.com.fenvabex.jee.android.util;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public class UIHelper {

	public static View inflateTabView(Activity ctx, int layoutId, int resId,
			int title) {
		View view = ctx.getLayoutInflater().inflate(layoutId, null);
		TextView t = (TextView) view.findViewById(resId);
		t.setText(title);

		return view;
	}
}
