/*
 * Sends every touch to a PullToRefreshHeader before ListView handles it, and wraps the caller's
 * OnRefreshListener as the header's Runnable. The header is added in the constructor, so it is in
 * place before any setAdapter call. After a refresh the caller must call onRefreshComplete; until
 * then the header stays in its refreshing state and ignores further pulls.
 */
package com.dortario.hktbvalueoffer.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView with a pull-to-refresh header (PullToRefreshHeader) as its row 0, so adapter
 * positions are shifted by one.
 */
public class PullToRefreshCategoryListView extends ListView {
	/**
	 * One header per list, created in each constructor.
	 */
	private PullToRefreshHeader mHeader;

	public PullToRefreshCategoryListView(Context context) {
		super(context);
		mHeader = new PullToRefreshHeader(this);
	}

	public PullToRefreshCategoryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new PullToRefreshHeader(this);
	}

	public PullToRefreshCategoryListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mHeader = new PullToRefreshHeader(this);
	}

	public void setOnRefreshListener(final OnRefreshListener onRefreshListener) {
		// A null listener clears the callback. A pull past the threshold still shows the
		// refreshing state until onRefreshComplete is called.
		mHeader.setOnRefresh(onRefreshListener == null ? null : new Runnable() {
			public void run() {
				onRefreshListener.onRefresh();
			}
		});
	}

	/**
	 * Hides the header again once the caller has reloaded its data.
	 */
	public void onRefreshComplete() {
		mHeader.complete();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The header only watches the event and never consumes it, so scrolling and clicks work as
		// usual.
		mHeader.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * A tap on the header, row 0, is no tap on a row of the caller's list and reaches no listener.
	 */
	@Override
	public boolean performItemClick(View view, int position, long id) {
		// Positions count the header, so listeners receive row n of the caller's data as position
		// n + 1.
		return position != 0 && super.performItemClick(view, position, id);
	}

	/**
	 * Called when the list is pulled down past its header and let go.
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}
}
