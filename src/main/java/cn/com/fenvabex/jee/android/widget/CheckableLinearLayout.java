/*
 * A LinearLayout with a checked state. The state is either delegated to a Checkable descendant
 * picked by id, or kept in its own flag that also swaps its background.
 */
package cn.com.fenvabex.jee.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
	
	private boolean checked = false;
	private int checkedBackground = 0;
	
	/**
	 * Set only by setCheckableResId; while it is non-null, all three Checkable methods go to it
	 * and the own flag and background are left alone.
	 */
	private Checkable checkable;

	public CheckableLinearLayout(Context context) {
		super(context);
		init(null);
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attrs) {
	}

	@Override
	public boolean isChecked() {
		return checkable != null ? checkable.isChecked() : checked;
	}

	@Override
	public void setChecked(boolean checked) {
		if(checkable != null) {
			checkable.setChecked(checked);
		} else {
			this.checked = checked;
			// Only a positive resource id is drawn; unchecking, or a zero id, gives a transparent
			// background.
			if(checked && checkedBackground>0) {
				setBackgroundResource(checkedBackground);
			} else {
				setBackgroundResource(android.R.color.transparent);
			}
		}
	}
	
	public void setCheckedBackground(int checkedBackground) {
		this.checkedBackground = checkedBackground;
	}

	@Override
	public void toggle() {
		if(checkable != null) {
			checkable.toggle();
		} else {
			checked = !checked;
			if(checked && checkedBackground>0) {
				setBackgroundResource(checkedBackground);
			} else {
				setBackgroundResource(android.R.color.transparent);
			}
		}
	}
	
	/**
	 * Call this after the children exist; an unknown id stores null and brings back the own-flag
	 * behaviour, and a view that is not Checkable throws ClassCastException.
	 */
	public void setCheckableResId(int id) {
		checkable = (Checkable) findViewById(id);
	}
}
