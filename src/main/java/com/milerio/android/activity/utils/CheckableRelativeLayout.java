package com.milerio.android.activity.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * Relative Layout that is checkable.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	/** Checked state flag */
	public boolean checked = false;

	/**
	 * Creates a new CheckableRelativeLayout for the given context. The state is
	 * initialized to uncheck, but this will probably be overridden by the
	 * enclosing ListView using {@link #setChecked(boolean)}.
	 * 
	 * @param context
	 *            the application's environment
	 * @param attrs
	 *            the attributes of the XML tag that is inflating the view.
	 */
	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so the checked state can be merged into the array without
		// overflowing it.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	public void setChecked(boolean newState) {
		// The drawable state is refreshed only on an actual change, avoiding redundant redraws
		// when a list resets the same state.
		if (newState != checked) {
			checked = newState;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	// -----------------------------------------------------------------------

	/** Checked state application constant */
	public static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

}
