/*
 * Lays out children as a grid of equal square cells, numColumns per row, with spacing and column
 * count from XML attributes (defaults: 0 spacing, 3 columns). onMeasure derives the cell size from
 * the available width and measures every child to exactly that size. onLayout then places child i
 * at row i/numColumns, column i%numColumns, using the same cell size, so it depends on onMeasure
 * having set m_childSize first. init casts the context to Activity, so a non-Activity context
 * throws ClassCastException.
 */
package com.selveria.lt.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.selveria.lt.R;

public class FlowLayout extends ViewGroup {
	private static final String TAG = "FlowLayout";

	/**
	 * -1 means the cell size is not yet computed; it is set in the first onMeasure and reused on
	 * every later pass.
	 */
	private int m_childSize = -1;
	private int m_horizontalSpacing;
	private int m_verticalSpacing;
	private int m_numColumns;

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.FlowLayout);
		try {
			m_horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, 0);
			m_verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, 0);
			m_numColumns = a.getInt(R.styleable.FlowLayout_numColumns, 3);

		} finally {
			a.recycle();
		}

		init();
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		if (m_childSize == -1) {
			// Example: width 320, padding 10 on each side, spacing 5 and 3 columns give
			// (320-20-10)/3 = 96 px per cell. Integer division drops any remainder.
			m_childSize = (widthSize - getPaddingLeft() - getPaddingRight() - m_horizontalSpacing*(m_numColumns-1))
					/ m_numColumns;
		}
		int height = getPaddingTop();
		int childCount = getChildCount();
		int childSpec = MeasureSpec.makeMeasureSpec(m_childSize, MeasureSpec.EXACTLY);
		for (int i = 0; i < childCount; i++) {
			getChildAt(i).measure(childSpec, childSpec);
		}
		int rowNumber = (int) Math.ceil((double) childCount / m_numColumns);// child进一法，如2.2进位为3
		height += m_childSize * rowNumber;
		// Spacing goes between rows only, so with no children (rowNumber 0) there is none.
		height += Math.max(rowNumber - 1, 0) * m_verticalSpacing;
		height += getPaddingBottom();
		// resolveSize gives the parent's height under EXACTLY, the smaller of the two under
		// AT_MOST, and the computed height under UNSPECIFIED.
		setMeasuredDimension(resolveSize(widthSize, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		int leftWidthMax = r - l - getPaddingRight();
		int leftHeightMax = b - t - getPaddingBottom();
		int paddingTop = getPaddingTop();
		int paddingLeft = getPaddingLeft();

		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			int row = i / m_numColumns;
			int col = i % m_numColumns;
			View child = getChildAt(i);
			// With 3 columns, child 4 lands at row 1, column 1, so its left edge is paddingLeft +
			// (cell + horizontal spacing). Its top edge follows the same rule with the vertical
			// spacing.
			int childLeft = paddingLeft + col
					* (m_childSize + m_horizontalSpacing);
			int childTop = paddingTop + row
					* (m_childSize + m_verticalSpacing);
			int childRight = childLeft + m_childSize;
			int childBottom = childTop + m_childSize;

			child.layout(childLeft, childTop, childRight, childBottom);
		}
	}
}
