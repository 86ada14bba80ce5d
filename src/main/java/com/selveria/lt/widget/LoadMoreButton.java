/*
 * A footer widget that switches between a loading view and a load-more button view, starting on
 * the button. Clicking the button, when a handler is set, shows the loading view and calls
 * loadMore(). It stays there until the owner calls finishLoading(), which switches back. Without a
 * handler, clicks do nothing.
 */
package com.selveria.lt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import com.selveria.lt.R;

public class LoadMoreButton extends ViewAnimator {

	
	public interface LoadMoreHandler {
		void loadMore();
	}
	
	private LayoutInflater m_inflater;

	private LoadMoreHandler m_loadMoreInterface;

	/**
	 * These indices match the addView order in init; reordering those calls would swap what each
	 * index shows.
	 */
	private static final int INDEX_LOADING = 0;
	private static final int INDEX_LOAD_MORE = 1;

	public LoadMoreButton(Context context) {
		super(context);
		m_inflater = LayoutInflater.from(context);
		init();
	}

	public LoadMoreButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_inflater = LayoutInflater.from(context);
		init();
	}
	
	
	
	private void init() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		addView(createProgressBar(), params);
		addView(createLoadMoreButton(), params);
		setDisplayedChild(INDEX_LOAD_MORE);
	}
	
	private View createLoadMoreButton() {
		
		// Inflating with a null root drops the XML root's layout params, so the centered params
		// passed to addView apply instead.
		View loadMore = m_inflater.inflate(R.layout.widget_foot_loadmore, null); 
		Button loadMoreButton = (Button)loadMore.findViewById(R.id.button_loadmore);
		loadMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_loadMoreInterface != null) {
					// The switch comes before loadMore, so the button is hidden during loading and
					// cannot be clicked again. A handler that calls finishLoading synchronously
					// still ends with the button visible.
					setDisplayedChild(INDEX_LOADING);
					m_loadMoreInterface.loadMore();
				}
			}
		});
		return loadMore;
	}
	
	
	private View createProgressBar() {
		return m_inflater.inflate(R.layout.widget_foot_loading, null);
	}
	
	public void finishLoading() {
		setDisplayedChild(INDEX_LOAD_MORE);
	}

	public void setLoadmoreHandler(LoadMoreHandler handler) {
		m_loadMoreInterface = handler;
	}


}
