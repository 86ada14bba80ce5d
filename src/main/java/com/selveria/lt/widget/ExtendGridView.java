package com.selveria.lt.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView of square cells whose edge is known right after inflation, before any layout pass.
 */
public class ExtendGridView extends GridView {

	// Sorted by attribute id, as obtainStyledAttributes requires.
	private static final int[] ATTRS = { android.R.attr.horizontalSpacing, android.R.attr.numColumns };

	private int m_horizontalSpacing;
	private int m_numColumns;

	public ExtendGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		try {
			// 0 px when the layout sets no spacing.
			m_horizontalSpacing = a.getDimensionPixelSize(0, 0);
			// 3 columns when the layout sets none.
			m_numColumns = a.getInt(1, 3);
		} finally {
			a.recycle();
		}
		// auto_fit (-1) gives no fixed count to divide by; fall back to 3 like FlowLayout.
		if (m_numColumns < 1)
			m_numColumns = 3;
	}

	/**
	 * The cell edge in px for a grid as wide as the screen: the same width each column gets from
	 * GridView's default column-width stretching.
	 */
	public int getChildSize() {
		int width = getResources().getDisplayMetrics().widthPixels;
		// Example: a 1080 px screen with 10 px padding on each side, 8 px spacing and 3 columns
		// gives (1080 - 20 - 16) / 3 = 348 px. Integer division drops the remainder.
		return (width - getPaddingLeft() - getPaddingRight() - m_horizontalSpacing * (m_numColumns - 1))
				/ m_numColumns;
	}
}
